/*
 * Editable content of a skill version: it mirrors the content fields of SkillVersionDto, without
 * id, revision, lifecycle or audit fields. Only version and instructions are required; model
 * requirements default to a SkillModelRequirementsDto with every flag off, and lists default to
 * empty.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillDraftDto(
    val version: String,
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
    val changelog: String = "",
)
