/*
 * Serializable request payload; callers may leave out only the three IDs and dataMode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, missing IDs become null and a missing dataMode becomes LIVE.
 */
@Serializable
data class JunoCreateHandoffRequest(
    val targetExecutive: String,
    val relationshipId: String? = null,
    val interactionId: String? = null,
    val signalId: String? = null,
    val handoffCategory: String,
    val reason: String,
    val recommendedAction: String,
    val dataMode: JunoDataMode = JunoDataMode.LIVE
)
