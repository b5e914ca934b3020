package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [attachmentId] must repeat the id in the route. */
@Serializable
data class AnalyzeAttachmentRequest(val attachmentId: String)
