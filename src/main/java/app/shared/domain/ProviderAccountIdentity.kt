package app.shared.domain

import kotlinx.serialization.Serializable

/** The provider-side account a connection authenticated as, with the scopes it was granted. */
@Serializable
data class ProviderAccountIdentity(
    val providerAccountId: String?,
    val displayName: String? = null,
    val environment: ProviderEnvironment,
    val scopes: List<String> = emptyList(),
    val email: String? = null,
) {
    /**
     * Null, not an empty string, when there are no scopes; ["read", "write"] gives "read write".
     */
    val scopeSummary: String? get() = scopes.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
