/*
 * Skill metadata carried by an export, without id, status or any version fields.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillExportSummary(
    val name: String,
    val purpose: String,
    val category: SkillCategoryDto,
    val owner: String,
    val scope: SkillScopeDto,
)
