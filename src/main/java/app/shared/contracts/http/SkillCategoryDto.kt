/*
 * Fixed skill categories, sent by constant name such as CODING or OTHER.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillCategoryDto { CODING, REVIEW, TESTING, DOCUMENTATION, RESEARCH, ANALYSIS, PLANNING, OPERATIONS, COMMUNICATION, OTHER }
