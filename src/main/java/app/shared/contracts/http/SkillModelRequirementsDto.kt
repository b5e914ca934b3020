/*
 * Model capability needs of a skill; every flag defaults to false and minContextWindow to null, so
 * {} decodes.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillModelRequirementsDto(
    val requiresVision: Boolean = false,
    val requiresStreaming: Boolean = false,
    val requiresToolUse: Boolean = false,
    val minContextWindow: Int? = null,
    val localOnly: Boolean = false,
)
