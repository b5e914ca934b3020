/*
 * Implements the OAuth2 form of the provider auth adapter for development use, with fixed demo
 * endpoints and a fixed client id. A flow runs in order. buildAuthorizationUrl builds the consent
 * URL. exchangeAuthorizationCode turns a code with the demo-code- prefix into tokens and a JSON
 * credential blob. refreshCredential issues a new access token from the refresh token.
 * validateCredential checks the stored blob, or a bare token, by prefix. Every token is derived
 * from the code's suffix, so the adapter keeps no state between calls.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Development-only reference OAuth2 adapter. Issues demo tokens derived from
 * demo codes and rejects anything else. No real provider is implied.
 */
class DevReferenceAuthAdapter(
    override val moduleKey: String = "demo-oauth",
    private val environment: ProviderEnvironment = ProviderEnvironment.DEV,
) : ProviderAuthAdapter {
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String? = "https://demo.local/oauth/authorize"
    override val tokenEndpoint: String? = "https://demo.local/oauth/token"
    /**
     * These scopes are reported as granted in every issued result and identity, whatever scopes
     * were requested.
     */
    override val defaultScopes: List<String> = listOf("read", "write")
    /**
     * The token exchange ignores clientSecret, pkceVerifier and redirectUri.
     */
    override val requiresClientSecret: Boolean = false

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String {
        // Parameters go into the query in this insertion order; scopes are joined with spaces.
        val params = mapOf(
            "response_type" to "code",
            "client_id" to "colter-demo",
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to pkceChallenge,
            "code_challenge_method" to "S256",
            "scope" to scopes.joinToString(" "),
        )
        // Only values are URL-encoded, and URLEncoder turns spaces into plus signs, so
        // listOf("read", "write") becomes scope=read+write.
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, StandardCharsets.UTF_8)}" }
        // authorizationEndpoint is set to a non-null constant above, so the URL always starts with
        // the demo authorize address.
        return "$authorizationEndpoint?$query"
    }

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        // A code without the demo-code- prefix makes the call throw IllegalArgumentException
        // instead of returning a failed result.
        if (!code.startsWith("demo-code-")) {
            ProviderAuthResult(
                credentialBlob = "",
                accountIdentity = null,
            ).let { throw IllegalArgumentException("dev: invalid code") }
        }
        // Both tokens reuse the code's suffix: "demo-code-abc" yields "demo-access-abc" and
        // "demo-refresh-abc".
        val access = "demo-access-${code.removePrefix("demo-code-")}"
        val refresh = "demo-refresh-${code.removePrefix("demo-code-")}"
        // The scope and expires_in fields are fixed; they match defaultScopes and expiresInSeconds
        // in the result below.
        val blob = """{"access_token":"$access","refresh_token":"$refresh","expires_in":3600,"scope":"read write"}"""
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = access,
            refreshToken = refresh,
            expiresInSeconds = 3600L,
            scopes = defaultScopes,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = "demo-account-1",
                displayName = "Demo Account",
                environment = environment,
                scopes = defaultScopes,
            ),
        )
    }

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        // Only the prefix is checked; any other token throws IllegalArgumentException.
        if (!refreshToken.startsWith("demo-refresh-")) {
            throw IllegalArgumentException("dev: invalid refresh token")
        }
        // The suffix is kept and "-refreshed" is appended, so "demo-refresh-abc" gives
        // "demo-access-abc-refreshed".
        val newAccess = "demo-access-${refreshToken.removePrefix("demo-refresh-")}-refreshed"
        // The blob keeps the same refresh token, so a later refresh from it yields the same new
        // access token again.
        val blob = """{"access_token":"$newAccess","refresh_token":"$refreshToken","expires_in":3600,"scope":"read write"}"""
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = newAccess,
            refreshToken = refreshToken,
            expiresInSeconds = 3600L,
            scopes = defaultScopes,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = "demo-account-1",
                displayName = "Demo Account",
                environment = environment,
                scopes = defaultScopes,
            ),
        )
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // The stored credential is the JSON document built above, read as the other adapters read
        // theirs; a bare token or API key is taken as it is.
        val token = if (credential.startsWith("{")) {
            // If the blob fails to parse, or access_token is missing or not a string, the token
            // becomes an empty string, which matches neither prefix below.
            runCatching { Json.parseToJsonElement(credential).jsonObject["access_token"]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
        } else credential
        // Branches are checked in order; a refreshed token such as "demo-access-abc-refreshed"
        // still matches the first one.
        return when {
            token.startsWith("demo-access-") -> ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = ProviderAccountIdentity(
                    providerAccountId = "demo-account-1",
                    displayName = "Demo Account",
                    environment = environment,
                    scopes = defaultScopes,
                ),
            )
            // Keys in the demo-apikey- form are also accepted here and reported as the key
            // account, so this adapter validates both kinds of demo credential.
            token.startsWith("demo-apikey-") -> ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = ProviderAccountIdentity(
                    providerAccountId = "demo-key-account",
                    displayName = "Demo Key Account",
                    environment = environment,
                    scopes = emptyList(),
                ),
            )
            else -> ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "dev-invalid-credential",
                errorMessage = "dev: credential not recognized",
            )
        }
    }
}
