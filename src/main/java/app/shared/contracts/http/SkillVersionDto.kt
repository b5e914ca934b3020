/*
 * Full content of one stored skill version. Its content fields match SkillDraftDto, adding id,
 * skillId, an Int revision, lifecycle and audit fields; unlike in the draft, changelog has no
 * default and must be present. supersedesVersionId refers to another version by id, and
 * contentHash is optional, as in SelectedSkillVersionDto. Timestamps are kotlinx Instants, sent as
 * ISO-8601 strings.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillVersionDto(
    val id: String,
    val skillId: String,
    val version: String,
    val revision: Int,
    val lifecycle: SkillLifecycleDto,
    val instructions: String,
    val inputSchema: String? = null,
    val outputSchema: String? = null,
    val requiredModelCapabilities: SkillModelRequirementsDto = SkillModelRequirementsDto(),
    val requiredTools: List<String> = emptyList(),
    val requiredPermissions: List<String> = emptyList(),
    val preconditions: List<String> = emptyList(),
    val guardrails: List<String> = emptyList(),
    val validationRules: List<String> = emptyList(),
    val examples: List<String> = emptyList(),
    val evaluationScenarios: List<EvaluationScenarioDto> = emptyList(),
    val expectedEvidence: List<String> = emptyList(),
    val changelog: String,
    val createdBy: String,
    val createdAt: Instant,
    val publishedAt: Instant? = null,
    val supersedesVersionId: String? = null,
    val contentHash: String? = null,
    val approvedBy: String? = null,
)
