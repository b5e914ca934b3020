/*
 * Recorded lifecycle-action outcome: request fingerprint plus either a replayable response or an
 * error.
 */
package app.host.remote.persistence

import app.shared.contracts.http.TrustedDeviceActionResponse

internal data class StoredTrustedDeviceAction(
    val requestFingerprint: String,
    val response: TrustedDeviceActionResponse?,
    val errorCode: String?,
    val errorMessage: String?
)
