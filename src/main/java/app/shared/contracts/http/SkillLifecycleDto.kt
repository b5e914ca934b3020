/*
 * Lifecycle stages of one skill version, distinct from the skill-level SkillStatusDto.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillLifecycleDto { DRAFT, IN_REVIEW, APPROVED, PUBLISHED, SUPERSEDED, RETIRED }
