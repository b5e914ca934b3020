/*
 * Serializable status snapshot with an enabled flag, an optional relay endpoint and three counts.
 */
package app.host

import kotlinx.serialization.Serializable

/**
 * Only relayEndpoint has a default (null), so decoding input may omit it but must supply every
 * other field.
 */
@Serializable
data class ShellRemoteSummary(
    val enabled: Boolean,
    val relayEndpoint: String? = null,
    val trustedDevices: Int,
    val activeSessions: Int,
    val pendingHandshakes: Int,
)
