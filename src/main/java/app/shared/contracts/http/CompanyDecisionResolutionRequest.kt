/*
 * Serializable resolution of a founder decision: data mode, deduplication key, the new decision
 * state and its outcome text.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import app.shared.domain.FounderDecisionState
import kotlinx.serialization.Serializable

@Serializable
data class CompanyDecisionResolutionRequest(
    val dataMode: CompanyDataMode,
    val deduplicationKey: String,
    val status: FounderDecisionState,
    val outcome: String,
)
