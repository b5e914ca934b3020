package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [id] is the skill id; the route fills it from the path. */
@Serializable
data class SkillRollbackRequest(
    val id: String = "",
    val targetVersionId: String,
    val idempotencyKey: String,
    val reason: String? = null,
)
