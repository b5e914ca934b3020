/*
 * Serializable company chat request: a question with its data mode and request key.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import kotlinx.serialization.Serializable

@Serializable
data class CompanyChatRequest(
    val dataMode: CompanyDataMode,
    val requestKey: String,
    val question: String,
)
