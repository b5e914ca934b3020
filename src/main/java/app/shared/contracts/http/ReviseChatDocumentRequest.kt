package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Null [title] and [format] keep the previous revision's values. */
@Serializable
data class ReviseChatDocumentRequest(
    val body: String,
    val expectedContentHash: String,
    val idempotencyKey: String,
    val title: String? = null,
    val format: ChatDocumentFormat? = null,
)
