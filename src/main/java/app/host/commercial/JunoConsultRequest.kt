/*
 * Serializable question payload; relationshipId may be null, and dataMode defaults to LIVE.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class JunoConsultRequest(
    val question: String,
    val relationshipId: String? = null,
    val dataMode: JunoDataMode = JunoDataMode.LIVE,
)
