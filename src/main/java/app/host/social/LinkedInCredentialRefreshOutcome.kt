/*
 * Holds the serializable result of one LinkedIn credential refresh, with scope readiness, health,
 * expiry and timestamps.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * tokenExpiresAt defaults to null, so input may leave it out; every other field is required.
 */
@Serializable
data class LinkedInCredentialRefreshOutcome(
    val refreshed: Boolean,
    val scopeReadiness: LinkedInScopeReadiness,
    val connectionHealth: String,
    val tokenExpiresAt: String? = null,
    val message: String,
    val occurredAt: String,
)
