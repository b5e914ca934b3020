package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A versioned, typed executive skill. */
@Serializable
data class ExecutiveSkillDefinition(
    val skillKey: String,
    val name: String,
    val ownerExecutiveId: String,
    val purpose: String,
    val version: Int,
    val status: ExecutiveSkillStatus,
    val methodology: String,
    val qualityRubricJson: List<String> = emptyList(),
    val failureModesJson: List<String> = emptyList(),
    val actionGuardrailJson: List<String> = emptyList(),
    val supersedesSkillKey: String? = null,
    val evaluationRef: String? = null,
    val createdAt: Instant,
    val traceId: String,
)
