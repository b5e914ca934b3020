package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Null fields are left unchanged. */
@Serializable
data class UpdateConversationRequest(
    val title: String? = null,
    val archived: Boolean? = null,
)
