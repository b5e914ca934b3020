/*
 * Contract each provider module implements so ProviderAuthService can build an authorization URL,
 * exchange a code, refresh and probe credentials. The service starts flows only for adapters whose
 * authType is OAUTH2.
 */
package app.host.module.auth

import app.shared.domain.AuthType

/**
 * Provider-declared OAuth and credential lifecycle contract.
 *
 * Provider adapters describe provider-specific token exchange,
 * refresh, and probe behavior.
 */
interface ProviderAuthAdapter {
    val moduleKey: String

    val authType: AuthType

    val authorizationEndpoint: String?

    val tokenEndpoint: String?

    val defaultScopes: List<String>

    val requiresClientSecret: Boolean

    /**
     * A null URL makes ProviderAuthService.prepareAuthorization abandon the start; scopes defaults
     * to defaultScopes.
     */
    fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String> = defaultScopes,
    ): String?

    suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult

    suspend fun refreshCredential(refreshToken: String): ProviderAuthResult

    suspend fun validateCredential(credential: String): ProviderCredentialProbe
}
