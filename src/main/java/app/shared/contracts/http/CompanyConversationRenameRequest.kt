/*
 * Serializable rename request: the new title plus the company data mode.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import kotlinx.serialization.Serializable

@Serializable
data class CompanyConversationRenameRequest(
    val dataMode: CompanyDataMode,
    val title: String,
)
