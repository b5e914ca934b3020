/*
 * Reports the device state, revision and a changed flag; updatedAt is a plain String, not an
 * Instant.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceActionResponse(
    val deviceId: String,
    val state: TrustedDeviceLifecycleState,
    val revision: Long,
    val changed: Boolean,
    val updatedAt: String,
)
