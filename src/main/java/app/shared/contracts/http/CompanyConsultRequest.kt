/*
 * Serializable consultation question with data mode and an optional decision id defaulting to
 * null.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import kotlinx.serialization.Serializable

@Serializable
data class CompanyConsultRequest(
    val question: String,
    val dataMode: CompanyDataMode,
    val decisionId: String? = null,
)
