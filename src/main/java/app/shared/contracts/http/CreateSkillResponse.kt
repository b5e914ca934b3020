/*
 * Returns the new skill's id and the id of its draft version.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateSkillResponse(
    val skillId: String,
    val draftVersionId: String,
)
