package app.host.persistence

import app.shared.contracts.http.ProviderDto
import kotlinx.serialization.Serializable

/** Outcome of [ProviderActionRepository.configureProvider]. */
sealed interface ProviderMutationPersistenceResult {
    /** [replayed] is true when the idempotency key had already configured this same provider. */
    data class Ok(val result: Configured, val replayed: Boolean) : ProviderMutationPersistenceResult

    /**
     * [code] is a token such as STATE_CONFLICT or SECURE_CREDENTIAL_STORE_UNAVAILABLE. [message]
     * is the readable detail.
     */
    data class Failure(val code: String, val message: String) : ProviderMutationPersistenceResult

    /**
     * The idempotency key was used earlier with a different request fingerprint.
     */
    data object IdempotencyConflict : ProviderMutationPersistenceResult

    /** The response to a configure request; stored as JSON so a replay answers the same. */
    @Serializable
    data class Configured(val providerId: String, val provider: ProviderDto)
}
