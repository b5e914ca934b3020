/*
 * Skill request body; owner decodes as null and scope as AGENT when the JSON leaves them out.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateSkillRequest(
    val idempotencyKey: String,
    val name: String,
    val purpose: String,
    val category: SkillCategoryDto,
    val owner: String? = null,
    val scope: SkillScopeDto = SkillScopeDto.AGENT,
)
