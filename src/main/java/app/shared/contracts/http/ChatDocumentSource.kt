package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.serialization.Serializable

/** One source message of a document, pinned by the hash of its body when the document was made. */
@Serializable
data class ChatDocumentSource(
    val messageId: String,
    val authorMemberId: String,
    val authorName: String,
    val authorKind: MemberKind,
    val contentHash: String,
    val modelResponseProvenance: ModelResponseProvenance? = null,
    val agentRunId: String? = null,
    val modelResponseIncomplete: Boolean,
    val executiveProvenance: ExecutiveProvenance? = null,
)
