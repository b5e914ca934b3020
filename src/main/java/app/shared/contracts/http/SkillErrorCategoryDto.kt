/*
 * Error categories used by SkillUsageEvidenceDto.errorCategory, sent by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillErrorCategoryDto { INSTRUCTION, MODEL, TOOL, PERMISSION, VALIDATION, TIMEOUT, OTHER }
