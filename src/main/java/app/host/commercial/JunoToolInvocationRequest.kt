/*
 * Holds a serializable request to run a named tool, with optional identifiers, text input and a
 * data mode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields take their defaults: null for the optional strings and LIVE for
 * dataMode.
 */
@Serializable
data class JunoToolInvocationRequest(
    val toolName: String,
    val relationshipId: String? = null,
    val interactionId: String? = null,
    val textInput: String? = null,
    val dataMode: JunoDataMode = JunoDataMode.LIVE,
)
