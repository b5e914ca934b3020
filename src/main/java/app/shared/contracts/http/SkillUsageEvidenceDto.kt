/*
 * Record of one use of a skill version: startTime and outcome are required, while endTime,
 * errorCategory and every reference field are optional. assertions and evidenceReferences default
 * to empty lists when omitted.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillUsageEvidenceDto(
    val id: String,
    val skillVersionId: String,
    val agentId: String? = null,
    val instructionRef: String? = null,
    val testRef: String? = null,
    val modelId: String? = null,
    val providerId: String? = null,
    val startTime: Instant,
    val endTime: Instant? = null,
    val outcome: SkillUsageOutcomeDto,
    val assertions: List<String> = emptyList(),
    val userCorrection: String? = null,
    val errorCategory: SkillErrorCategoryDto? = null,
    val evidenceReferences: List<String> = emptyList(),
)
