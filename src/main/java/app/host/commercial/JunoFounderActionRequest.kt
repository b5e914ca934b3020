/*
 * Names an action to apply to one interaction.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The founder note may be omitted and then decodes as null.
 */
@Serializable
data class JunoFounderActionRequest(
    val interactionId: String,
    val action: String,
    val founderNote: String? = null
)
