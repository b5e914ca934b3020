/*
 * Serializable context manifest, optionally tied to an instruction or agent run: model and
 * provider ids, context capacity, reserved output budget, estimated and actual input tokens,
 * selected and excluded items, compaction record ids, privacy decision, content hash, and a
 * version defaulting to 1.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ContextManifestDto(
    val id: String,
    val instructionId: String? = null,
    val agentRunId: String? = null,
    val modelId: String? = null,
    val providerId: String? = null,
    val contextCapacity: Int,
    val reservedOutputBudget: Int,
    val estimatedInputTokens: Int,
    val actualInputTokens: Int? = null,
    val selectedItems: List<ContextItemDto>,
    val excludedItems: List<ContextItemDto>,
    val compactionRecordIds: List<String> = emptyList(),
    val createdAt: Instant,
    val contentHash: String,
    val privacyDecision: PrivacyClassificationDto,
    val version: Int = 1,
)
