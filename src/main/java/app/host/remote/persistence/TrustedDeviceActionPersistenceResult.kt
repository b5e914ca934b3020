/*
 * Outcome of a trusted-device lifecycle action; replayed marks an answer read back from a stored
 * result rather than newly evaluated.
 */
package app.host.remote.persistence

import app.shared.contracts.http.TrustedDeviceActionResponse

sealed interface TrustedDeviceActionPersistenceResult {
    data class Applied(
        val response: TrustedDeviceActionResponse,
        val replayed: Boolean
    ) : TrustedDeviceActionPersistenceResult
    data class Rejected(
        val code: String,
        val message: String,
        val replayed: Boolean
    ) : TrustedDeviceActionPersistenceResult
    /**
     * The key was reused for a different request.
     */
    data object IdempotencyConflict : TrustedDeviceActionPersistenceResult
}
