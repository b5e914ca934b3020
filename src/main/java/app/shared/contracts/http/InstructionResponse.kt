/*
 * Full view of an instruction: originating conversation and message, requester, summary and
 * reference, assigned agents with an optional coordinating parent, selected skill versions and
 * dependency edges. It also carries state, stage, priority, creation and update instants, failure
 * details, evidence references and a version number. List fields decode as empty and optional
 * fields as null when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class InstructionResponse(
    val id: String,
    val conversationId: String,
    val originatingMessageId: String,
    val requestedByUserId: String,
    val summary: String,
    val fullReference: String,
    val assignedAgentIds: List<String> = emptyList(),
    val coordinatingParentAgentId: String? = null,
    val selectedSkillVersions: List<SelectedSkillVersionDto> = emptyList(),
    val dependencies: List<DependencyEdgeDto> = emptyList(),
    val state: InstructionStateDto,
    val stage: InstructionStageDto,
    val priority: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
    val failureDetails: String? = null,
    val evidenceReferences: List<String> = emptyList(),
    val version: Long,
)
