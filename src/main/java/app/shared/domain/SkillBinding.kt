package app.shared.domain

import kotlinx.serialization.Serializable

/** A skill an executive runs, in ascending [priority] order, optionally pinned to a version. */
@Serializable
data class SkillBinding(
    val skillId: Id,
    val priority: Int,
    val requiredVersion: String? = null,
)
