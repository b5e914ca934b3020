/*
 * Outcome of validateCredential: reachability, acceptance, and optional identity or error details.
 */
package app.host.module.auth

import app.shared.domain.ProviderAccountIdentity

data class ProviderCredentialProbe(
    val reachable: Boolean,
    val authenticated: Boolean,
    val accountIdentity: ProviderAccountIdentity? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
