/*
 * A serializable token record whose scopes default to empty, so decoded input may leave that field
 * out.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class StoredVaultSecret(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochMs: Long,
    val scopes: List<String> = emptyList()
)
