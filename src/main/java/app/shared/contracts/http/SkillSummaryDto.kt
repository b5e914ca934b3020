/*
 * List view of a skill: versions appear as plain strings rather than SkillVersionDto objects, and
 * assigned agents as ids. successRate is a nullable Double, so null stays distinct from any
 * numeric rate; usageCount defaults to zero.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillSummaryDto(
    val id: String,
    val name: String,
    val purpose: String,
    val category: SkillCategoryDto,
    val owner: String,
    val scope: SkillScopeDto,
    val status: SkillStatusDto,
    val currentPublishedVersion: String? = null,
    val draftVersion: String? = null,
    val validationStatus: SkillValidationStatusDto = SkillValidationStatusDto.UNKNOWN,
    val assignedAgentIds: List<String> = emptyList(),
    val usageCount: Int = 0,
    val successRate: Double? = null,
    val lastChangedAt: Instant,
)
