package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A skill version pinned into an instruction snapshot. */
@Serializable
data class SelectedSkillVersionDto(
    val skillId: String,
    val skillVersionId: String,
    val version: String,
    val contentHash: String? = null,
)
