/*
 * One chat message in a conversation: author id, kind, name and optional colour, message kind,
 * body, optional model and run ids, and a local flag that defaults to false. The model-response
 * provenance, executive provenance and assignment card are optional and decode as null when
 * absent.
 */
package app.shared.contracts.http

import app.shared.domain.MemberKind
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val id: String,
    val conversationId: String,
    val authorId: String,
    val authorKind: MemberKind,
    val authorName: String,
    val authorColor: String? = null,
    val kind: MessageKind,
    val body: String,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = false,
    val runId: String? = null,
    val createdAt: Instant,
    val modelResponseProvenance: ModelResponseProvenance? = null,
    val agentRunId: String? = null,
    val executiveProvenance: ExecutiveProvenance? = null,
    val assignmentCard: AssignmentDto? = null,
)
