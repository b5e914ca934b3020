/*
 * Serializable snapshot of an enabled flag plus trusted-device and active-session counts.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsRemoteSummary(
    val enabled: Boolean,
    val trustedDeviceCount: Int,
    val activeSessionCount: Int
)
