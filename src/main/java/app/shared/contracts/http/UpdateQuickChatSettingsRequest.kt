/*
 * Holds only modelId, which may be omitted and then decodes as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateQuickChatSettingsRequest(
    val modelId: String? = null,
)
