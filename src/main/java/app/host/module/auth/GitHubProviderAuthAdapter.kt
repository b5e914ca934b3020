/*
 * Runs the GitHub OAuth2 authorization-code flow with PKCE: it builds the authorize URL, trades a
 * returned code or a refresh token for tokens, and checks stored credentials. Both token paths
 * post a form through the injected HttpExecutor. They throw IllegalArgumentException on a non-OK
 * status, malformed JSON, an `error` field or a missing access_token. Each then calls
 * probeIdentity with the new access token and writes the result into a hand-built JSON credential
 * blob using jsonString. validateCredential accepts that blob or a bare token and reuses
 * probeIdentity, so a token counts as authenticated only when GET /user returns a login.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * GitHub (github.com) OAuth adapter.
 *
 *  - client_secret is required for the code-token exchange, even with PKCE.
 *  - Token requests send `Accept: application/json` to get a JSON response.
 *  - Identity probe via REST `GET /user` → `login` field becomes
 *    the `email` slot in [ProviderAccountIdentity] (operator-readable
 *    handle; never the user's email).
 */
class GitHubProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String,
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION,
) : ProviderAuthAdapter {

    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = AUTHORIZE_URL
    override val tokenEndpoint: String = TOKEN_URL
    override val requiresClientSecret: Boolean = true

    /**
     * buildAuthorizationUrl does not read this list; it joins whatever scopes argument it is
     * given.
     */
    override val defaultScopes: List<String> = listOf("repo", "read:user")

    /**
     * Lenient parser shared by every parse in this class, so extra fields in GitHub responses or
     * stored blobs don't make parsing fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? {
        // Returns null rather than throwing when the client id is blank, and no URL is built.
        if (clientId.isBlank()) return null
        // linkedMapOf keeps insertion order, so parameters appear in this fixed order. Scopes are
        // space-joined, e.g. [repo, read:user] becomes `repo read:user`, which URL encoding turns
        // into `repo+read%3Auser`.
        val params = linkedMapOf(
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to pkceChallenge,
            "code_challenge_method" to "S256",
            "scope" to scopes.joinToString(" "),
        )
        // Only values are encoded; the keys are fixed ASCII names that need no escaping.
        val query = params.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, StandardCharsets.UTF_8)}"
        }
        return "$AUTHORIZE_URL?$query"
    }

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        // An explicit secret argument takes priority over the constructor's. A blank result fails
        // require with IllegalArgumentException before any network call.
        val secret = clientSecret ?: this.clientSecret
        require(secret.isNotBlank()) { "github: client secret not configured" }
        val form = mapOf(
            "client_id" to clientId,
            "client_secret" to secret,
            "code" to code,
            "redirect_uri" to redirectUri,
            "code_verifier" to pkceVerifier,
        )
        // Ask for a JSON token response.
        val endpoint = TrustedEndpoint(url = TOKEN_URL, expectedHost = TOKEN_HOST)
        val headers = mapOf("Accept" to "application/json")
        val resp = httpClient.postForm(endpoint, form, headers)
        if (!resp.isOk) {
            throw IllegalArgumentException(
                "github: token exchange failed (HTTP ${resp.status})"
            )
        }
        // A parse failure, or a body that is valid JSON but not an object, collapses to null and
        // becomes a single malformed-response error.
        val obj = runCatching { json.parseToJsonElement(resp.body).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("github: malformed token response")
        // The endpoint can answer with an OK status but carry an `error` field, so status alone
        // isn't enough. This check runs before access_token is read.
        val error = obj["error"]?.jsonPrimitive?.contentOrNull
        if (error != null) {
            throw IllegalArgumentException("github: token exchange denied ($error)")
        }
        val accessToken = obj["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("github: token response missing access_token")
        val refreshToken = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
        // expires_in is read through its string content, so both 28800 and "28800" parse. A
        // non-numeric value becomes null, and no expiry is stored.
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        val scopeStr = obj["scope"]?.jsonPrimitive?.contentOrNull ?: ""
        // Scopes may be comma- or space-separated. `repo,read:user` and `repo read:user` both give
        // [repo, read:user], and an absent scope gives an empty list.
        val scopes = scopeStr.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }

        // Probe failure doesn't abort the exchange. A null identity just leaves providerAccountId
        // out of the blob and accountIdentity null.
        val identity = probeIdentity(accessToken)

        // Turns relative seconds into an absolute epoch-millis deadline; e.g. 28800 s adds
        // 28,800,000 ms to the current time.
        val expiresAtMillis = expiresIn?.let { System.currentTimeMillis() + it * 1000L }
        // Builds the blob by hand. A refresh token, when present, is written under both camelCase
        // and snake_case keys. Scopes are stored space-joined whatever separator GitHub used.
        val blob = buildString {
            append("{")
            append("\"accessToken\":").append(jsonString(accessToken))
            if (refreshToken != null) {
                append(",\"refreshToken\":").append(jsonString(refreshToken))
                append(",\"refresh_token\":").append(jsonString(refreshToken))
            }
            if (expiresAtMillis != null) {
                append(",\"expiresAtEpochMillis\":").append(expiresAtMillis)
            }
            identity?.providerAccountId?.let { append(",\"providerAccountId\":").append(jsonString(it)) }
            append(",\"scope\":").append(jsonString(scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresIn,
            scopes = scopes,
            accountIdentity = identity,
        )
    }

    /**
     * Uses the constructor's client secret, unlike exchangeAuthorizationCode, which can take one
     * per call.
     */
    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        val form = mapOf(
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
        )
        val endpoint = TrustedEndpoint(url = TOKEN_URL, expectedHost = TOKEN_HOST)
        val headers = mapOf("Accept" to "application/json")
        val resp = httpClient.postForm(endpoint, form, headers)
        if (!resp.isOk) {
            throw IllegalArgumentException(
                "github: token refresh failed (HTTP ${resp.status})"
            )
        }
        val obj = runCatching { json.parseToJsonElement(resp.body).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("github: malformed refresh response")
        val error = obj["error"]?.jsonPrimitive?.contentOrNull
        if (error != null) {
            throw IllegalArgumentException("github: refresh denied ($error)")
        }
        val newAccess = obj["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("github: refresh response missing access_token")
        // If GitHub returns no new refresh token, the old one is kept. Both refresh keys in this
        // blob are therefore always written.
        val newRefresh = obj["refresh_token"]?.jsonPrimitive?.contentOrNull ?: refreshToken
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        val scopeStr = obj["scope"]?.jsonPrimitive?.contentOrNull ?: ""
        val scopes = scopeStr.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }

        // As in the code exchange, the refreshed access token is checked against GET /user, and a
        // null identity leaves providerAccountId out.
        val identity = probeIdentity(newAccess)
        val expiresAtMillis = expiresIn?.let { System.currentTimeMillis() + it * 1000L }
        val blob = buildString {
            append("{")
            append("\"accessToken\":").append(jsonString(newAccess))
            append(",\"refreshToken\":").append(jsonString(newRefresh))
            append(",\"refresh_token\":").append(jsonString(newRefresh))
            if (expiresAtMillis != null) {
                append(",\"expiresAtEpochMillis\":").append(expiresAtMillis)
            }
            identity?.providerAccountId?.let { append(",\"providerAccountId\":").append(jsonString(it)) }
            append(",\"scope\":").append(jsonString(scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = newAccess,
            refreshToken = newRefresh,
            expiresInSeconds = expiresIn,
            scopes = scopes,
            accountIdentity = identity,
        )
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // A value starting with `{` is treated as a stored blob, and the token is read from
        // accessToken, falling back to access_token; unparseable JSON yields null. Any other value
        // is used as the raw token.
        val token = if (credential.startsWith("{")) {
            runCatching {
                val obj = json.parseToJsonElement(credential).jsonObject
                obj["accessToken"]?.jsonPrimitive?.contentOrNull
                    ?: obj["access_token"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
        } else credential
        // A missing or blank token is reported as reachable but unauthenticated, without any
        // network call.
        if (token.isNullOrBlank()) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "github-credential-missing",
                errorMessage = "no access token in credential",
            )
        }
        val identity = probeIdentity(token)
        // probeIdentity returns null for a non-OK status, an unparseable body or a missing login.
        // All of these map to the invalid-token result, with reachable still true.
        if (identity == null) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "github-invalid-token",
                errorMessage = "token rejected by GitHub",
            )
        }
        return ProviderCredentialProbe(
            reachable = true,
            authenticated = true,
            accountIdentity = identity,
        )
    }

    /**
     * Returns null instead of throwing on HTTP or parse problems. The login fills the email slot
     * of the identity.
     */
    private suspend fun probeIdentity(accessToken: String): ProviderAccountIdentity? {
        val endpoint = TrustedEndpoint(url = USER_URL, expectedHost = API_HOST)
        val headers = mapOf(
            "Accept" to "application/vnd.github+json",
            "Authorization" to "Bearer $accessToken",
            "X-GitHub-Api-Version" to API_VERSION,
        )
        val resp = httpClient.get(endpoint, headers)
        if (!resp.isOk) return null
        val obj = runCatching { json.parseToJsonElement(resp.body).jsonObject }.getOrNull() ?: return null
        val login = obj["login"]?.jsonPrimitive?.contentOrNull ?: return null
        val id = obj["id"]?.jsonPrimitive?.contentOrNull
        // Combines the id and login, e.g. id 42 and login dev1 give `42:dev1`. Without an id, the
        // login alone is used.
        val providerAccountId = id?.let { "$it:$login" } ?: login
        return ProviderAccountIdentity(
            providerAccountId = providerAccountId,
            email = login,
            environment = environment,
        )
    }

    /**
     * Quotes a value for the hand-built blobs, escaping `"` and backslash. Every other character
     * is copied as it is.
     */
    private fun jsonString(value: String): String {
        val sb = StringBuilder()
        for (ch in value) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> sb.append(ch)
            }
        }
        return "\"$sb\""
    }

    /**
     * Each URL is passed to TrustedEndpoint together with its expectedHost: github.com for the
     * OAuth pages and api.github.com for the REST user call.
     */
    companion object {
        const val MODULE_KEY: String = "github"
        const val AUTHORIZE_URL: String = "https://github.com/login/oauth/authorize"
        const val TOKEN_URL: String = "https://github.com/login/oauth/access_token"
        const val TOKEN_HOST: String = "github.com"
        const val API_HOST: String = "api.github.com"
        const val USER_URL: String = "https://api.github.com/user"
        const val API_VERSION: String = "2026-03-10"
    }
}
