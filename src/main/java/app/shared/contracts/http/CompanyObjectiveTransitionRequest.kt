/*
 * Serializable objective transition: the target lifecycle status, its company data mode, and the
 * evidence references given with it.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyObjectiveLifecycle
import kotlinx.serialization.Serializable

@Serializable
data class CompanyObjectiveTransitionRequest(
    val dataMode: CompanyDataMode,
    val status: CompanyObjectiveLifecycle,
    val evidenceRefs: List<String>,
)
