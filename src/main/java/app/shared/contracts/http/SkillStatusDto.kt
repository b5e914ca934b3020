/*
 * Skill-level status, separate from the per-version SkillLifecycleDto stages.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillStatusDto { DRAFT, IN_REVIEW, PUBLISHED, DEPRECATED, RETIRED }
