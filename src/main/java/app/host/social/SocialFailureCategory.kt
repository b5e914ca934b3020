/*
 * Enumerates serializable categories for social failures, covering authorization, scopes, rate
 * limits, validation, quality, assets, network, unconfirmed publication and exhausted retries.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialFailureCategory {
    AUTH_REQUIRED,
    INSUFFICIENT_SCOPE,
    SCOPE_MISSING,
    RATE_LIMITED,
    PROVIDER_ERROR,
    VALIDATION_FAILED,
    QUALITY_FAILED,
    ASSET_FAILED,
    NETWORK_FAILED,
    PUBLICATION_UNCONFIRMED,
    RETRY_EXHAUSTED
}
