/*
 * Implements the API-key form of the provider auth adapter for development use. It has no
 * endpoints, default scopes or client secret. Validating a credential is the only call that gives
 * a real answer, and it accepts keys by their prefix. The authorization-code and refresh calls
 * throw instead of returning a result, so no OAuth flow can run through this adapter.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment

/**
 * Development-only reference adapter for the API-key auth type. No real
 * provider is implied.
 */
class DevReferenceApiKeyAuthAdapter(
    override val moduleKey: String = "demo-apikey",
    private val environment: ProviderEnvironment = ProviderEnvironment.DEV,
) : ProviderAuthAdapter {
    override val authType: AuthType = AuthType.API_KEY
    /**
     * Both endpoints are null because an API key needs no redirect and no token exchange.
     */
    override val authorizationEndpoint: String? = null
    override val tokenEndpoint: String? = null
    override val defaultScopes: List<String> = emptyList()
    override val requiresClientSecret: Boolean = false

    /**
     * Returns null whatever arguments are passed.
     */
    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? = null

    /**
     * Throws UnsupportedOperationException for every input; refreshCredential below behaves the
     * same way.
     */
    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult = throw UnsupportedOperationException("API-key adapter does not exchange authorization codes")

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult = throw UnsupportedOperationException(
        "API-key adapter does not refresh"
    )

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // Only the prefix is checked, so any key that begins with it is accepted and mapped to the
        // same fixed demo account, with no scopes.
        return if (credential.startsWith("demo-apikey-")) {
            ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = ProviderAccountIdentity(
                    providerAccountId = "demo-key-account",
                    displayName = "Demo Key Account",
                    environment = environment,
                    scopes = emptyList(),
                ),
            )
        } else {
            // An unknown key still reports reachable = true with authenticated = false: the
            // service counts as up, but the key is rejected.
            ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "dev-invalid-apikey",
                errorMessage = "dev: api key not recognized",
            )
        }
    }
}
