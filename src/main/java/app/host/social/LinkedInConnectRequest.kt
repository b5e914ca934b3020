/*
 * Holds a LinkedIn connection's URNs, granted scopes and token expiry times as text.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class LinkedInConnectRequest(
    val organizationUrn: String = "urn:li:organization:000000000",
    val memberActorUrn: String? = null,
    val grantedScopes: List<String> = emptyList(),
    val tokenExpiresAt: String? = null,
    val refreshTokenExpiresAt: String? = null
)
