package app.shared.domain

import kotlinx.datetime.Instant

/** One OAuth authorisation attempt; the PKCE verifier is held only by secret reference. */
data class OAuthAttempt(
    val attemptId: Id,
    val tenantId: TenantId,
    val moduleId: Id,
    val connectionId: Id,
    val stateHash: String,
    val pkceVerifierSecretRef: String,
    val redirectUri: String,
    val expiresAt: Instant,
    val consumedAt: Instant?,
    val createdAt: Instant,
)
