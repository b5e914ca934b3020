/*
 * Full view of one skill: the published and draft versions are complete SkillVersionDto objects,
 * while history uses the lighter SkillVersionSummaryDto. Lists default to empty and
 * validationStatus to UNKNOWN, so a skill without versions, assignments or evidence still decodes.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillDetailDto(
    val id: String,
    val name: String,
    val purpose: String,
    val category: SkillCategoryDto,
    val owner: String,
    val scope: SkillScopeDto,
    val status: SkillStatusDto,
    val currentPublishedVersion: SkillVersionDto? = null,
    val draftVersion: SkillVersionDto? = null,
    val versions: List<SkillVersionSummaryDto> = emptyList(),
    val assignments: List<SkillAssignmentDto> = emptyList(),
    val recentEvidence: List<SkillUsageEvidenceDto> = emptyList(),
    val validationStatus: SkillValidationStatusDto = SkillValidationStatusDto.UNKNOWN,
    val lastChangedAt: Instant,
)
