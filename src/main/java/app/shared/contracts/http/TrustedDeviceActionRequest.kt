/*
 * Carries only the expected Long revision; it has no default, so it is required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TrustedDeviceActionRequest(val expectedRevision: Long)
