/*
 * What an exchange or refresh yields; expiresInSeconds counts from receipt, not an absolute time.
 */
package app.host.module.auth

import app.shared.domain.ProviderAccountIdentity

data class ProviderAuthResult(
    val credentialBlob: String,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresInSeconds: Long? = null,
    val scopes: List<String> = emptyList(),
    val accountIdentity: ProviderAccountIdentity? = null,
)
