/*
 * Serializable setup request whose single flag, forceRedownload, is false when omitted.
 */
package app.host.seed

import kotlinx.serialization.Serializable

@Serializable
data class LocalAiSetupRequestDto(
    val forceRedownload: Boolean = false
)
