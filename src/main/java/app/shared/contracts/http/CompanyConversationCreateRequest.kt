/*
 * Serializable company conversation creation with data mode, request key, title and an optional
 * objective id.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import kotlinx.serialization.Serializable

@Serializable
data class CompanyConversationCreateRequest(
    val dataMode: CompanyDataMode,
    val requestKey: String,
    val title: String,
    val objectiveId: String? = null,
)
