/*
 * Implements the Google Analytics provider's OAuth lifecycle: it builds the consent URL, exchanges
 * a code or a refresh token through GoogleOAuthSupport, looks up the account identity via
 * userinfo, and packs the tokens into a JSON credential blob. Validation reads the access token
 * back out of that blob, or takes a raw token, and probes the Admin API with it. Token flows
 * always fetch the identity after the token call, because the identity lookup needs the new access
 * token.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * GA4 `ProviderAuthAdapter`.
 *
 * Google OAuth web-app flow: consent screen → authorization code →
 * `oauth2.googleapis.com/token` exchange → `userinfo`, with the GA4 read-only scope.
 * Credentials are validated against the Google Analytics Admin API
 * (`analyticsadmin.googleapis.com`) via `GET /v1beta/accountSummaries`.
 *
 * Single [clientId] / optional [clientSecret]. The redirect URI is supplied per attempt.
 *
 * Credential envelope produced by [authResult]:
 * `{"accessToken":"…","refreshToken":"…","refresh_token":"…","expiresAtEpochMillis":…,
 *   "providerAccountId":"…","scope":"…"}`
 */
class Ga4ProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String = "",
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION
) : ProviderAuthAdapter {

    /**
     * The same key is also passed as providerTag to every GoogleOAuthSupport token call.
     */
    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = "https://accounts.google.com/o/oauth2/v2/auth"
    override val tokenEndpoint: String = "https://oauth2.googleapis.com/token"
    override val requiresClientSecret: Boolean = false
    override val defaultScopes: List<String> = listOf(ANALYTICS_READONLY_SCOPE, "openid", "email")

    /**
     * Used only by accessTokenFrom to parse stored envelopes into a JsonObject.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only the constructor clientId goes into the URL, with no secret; the scopes are passed
     * through exactly as the caller gives them.
     */
    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>
    ): String? = GoogleOAuthSupport.buildAuthorizationUrl(
        clientId = clientId,
        redirectUri = redirectUri,
        state = state,
        pkceChallenge = pkceChallenge,
        scopes = scopes
    )

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?
    ): ProviderAuthResult {
        // Only a null argument falls back to the constructor secret, so a caller-supplied empty
        // string still overrides it.
        val secret = clientSecret ?: this.clientSecret
        val tokens = GoogleOAuthSupport.exchangeCode(
            http = httpClient,
            providerTag = MODULE_KEY,
            clientId = clientId,
            clientSecret = secret,
            code = code,
            redirectUri = redirectUri,
            pkceVerifier = pkceVerifier
        )
        // If userinfo yields nothing, the identity is null and the envelope leaves out
        // providerAccountId.
        return authResult(tokens, accountIdentity(tokens.accessToken))
    }

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        // Refresh always uses the constructor secret, since no per-call secret is accepted here.
        val tokens = GoogleOAuthSupport.refresh(
            http = httpClient,
            providerTag = MODULE_KEY,
            clientId = clientId,
            clientSecret = clientSecret,
            currentRefresh = refreshToken
        )
        // The blob is rebuilt from the refresh response, so the refresh-token keys appear only if
        // that response carries a refresh token.
        return authResult(tokens, accountIdentity(tokens.accessToken))
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        val accessToken = accessTokenFrom(credential)
        // Null means the JSON was malformed or had no usable token key. A blank raw string also
        // lands here, and it is reported as reachable because no request was sent.
        if (accessToken.isNullOrBlank()) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "ga4-credential-missing",
                errorMessage = "no access token in credential"
            )
        }
        val response = httpClient.get(
            endpoint = TrustedEndpoint(url = VALIDATION_URL, expectedHost = ADMIN_API_HOST),
            headers = mapOf(
                "Authorization" to "Bearer $accessToken",
                "Accept" to "application/json"
            )
        )
        // 401 is tested before isOk so that rejected tokens get their own error code; other
        // failures such as 403 or 500 fall to the generic branch. Success costs a second request,
        // the userinfo lookup.
        return when {
            response.status == 401 -> ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "ga4-invalid-token",
                errorMessage = "token rejected by Google Analytics Admin API"
            )
            // For example, a 500 response gives reachable=true, while a timeout or status 0 gives
            // reachable=false.
            !response.isOk -> ProviderCredentialProbe(
                // Only a timeout or a missing status marks the credential itself as not valid.
                reachable = !response.timedOut && response.status != 0,
                authenticated = false,
                errorCode = "ga4-credential-probe-failed",
                errorMessage = "Google Analytics Admin API probe failed (HTTP ${response.status})"
            )
            else -> ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = accountIdentity(accessToken)
            )
        }
    }

    /**
     * Combines userinfo's (sub, name) pair with this adapter's environment.
     */
    private suspend fun accountIdentity(accessToken: String): ProviderAccountIdentity? =
        GoogleOAuthSupport.userinfo(httpClient, accessToken)?.let { (sub, name) ->
            ProviderAccountIdentity(sub, name, environment)
        }

    private fun authResult(
        tokens: GoogleOAuthSupport.Tokens,
        identity: ProviderAccountIdentity?
    ): ProviderAuthResult {
        // The expiry is measured from when the blob is built. For example, 3600 seconds becomes
        // now + 3,600,000 ms; if the response has no expiry, the key is left out.
        val expiresAt = tokens.expiresInSeconds?.let {
            System.currentTimeMillis() + (it * 1000)
        }
        // The envelope is written by hand, and each string value passes through
        // GoogleOAuthSupport.jsonString.
        val credentialJson = buildString {
            append("{\"accessToken\":")
            append(GoogleOAuthSupport.jsonString(tokens.accessToken))
            tokens.refreshToken?.let { refresh ->
                // The refresh token is written under both the camelCase and snake_case keys.
                append(",\"refreshToken\":")
                append(GoogleOAuthSupport.jsonString(refresh))
                append(",\"refresh_token\":")
                append(GoogleOAuthSupport.jsonString(refresh))
            }
            expiresAt?.let { append(",\"expiresAtEpochMillis\":").append(it) }
            identity?.providerAccountId?.let { id ->
                append(",\"providerAccountId\":")
                append(GoogleOAuthSupport.jsonString(id))
            }
            append(",\"scope\":")
            // The scope key is always present; an empty scope list gives "".
            append(GoogleOAuthSupport.jsonString(tokens.scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = credentialJson,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            expiresInSeconds = tokens.expiresInSeconds,
            scopes = tokens.scopes,
            accountIdentity = identity
        )
    }

    /** Pull the access token out of the stored JSON envelope (or accept a raw token). */
    private fun accessTokenFrom(credential: String): String? {
        // A non-object credential is returned exactly as given, untrimmed, and treated as a bare
        // token.
        if (!credential.trimStart().startsWith("{")) return credential
        return runCatching {
            // Any parse error, or a non-primitive token value, is caught by runCatching and yields
            // null. A non-primitive accessToken also stops the access_token fallback from being
            // tried; only a JSON null there moves on to the fallback.
            val obj = json.parseToJsonElement(credential).jsonObject
            obj["accessToken"]?.jsonPrimitive?.contentOrNull
                ?: obj["access_token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    companion object {
        const val MODULE_KEY = "ga4"

        /** Google Analytics read-only scope. */
        const val ANALYTICS_READONLY_SCOPE =
            "https://www.googleapis.com/auth/analytics.readonly"

        /**
         * Passed as expectedHost alongside VALIDATION_URL, whose host it matches.
         */
        const val ADMIN_API_HOST = "analyticsadmin.googleapis.com"

        /** Endpoint probed by [validateCredential]. */
        const val VALIDATION_URL =
            "https://analyticsadmin.googleapis.com/v1beta/accountSummaries?pageSize=1"
    }
}
