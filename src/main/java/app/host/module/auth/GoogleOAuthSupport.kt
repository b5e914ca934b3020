package app.host.module.auth

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared Google OAuth 2.0 + OpenID Connect (OIDC) helpers.
 *
 * Auth model: the Authorization Code + PKCE flow against Google's public OAuth
 * endpoints on a fixed set of hosts — `accounts.google.com`,
 * `oauth2.googleapis.com`, `openidconnect.googleapis.com` — dialled through
 * [HttpExecutor] as [TrustedEndpoint]s.
 *
 * [exchangeCode] and [refresh] return the minted tokens to the caller, which is
 * responsible for storing them.
 *
 * A blank client id in [buildAuthorizationUrl] is the soft "not configured" state
 * and yields null instead of a URL.
 */
object GoogleOAuthSupport {

    const val AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth"
    const val AUTHORIZE_HOST = "accounts.google.com"
    const val TOKEN_URL = "https://oauth2.googleapis.com/token"
    const val TOKEN_HOST = "oauth2.googleapis.com"
    const val USERINFO_URL = "https://openidconnect.googleapis.com/v1/userinfo"
    const val USERINFO_HOST = "openidconnect.googleapis.com"

    private val json = Json { ignoreUnknownKeys = true }

    /** A minted/refreshed token set. `expiresInSeconds == null` → no known expiry. */
    data class Tokens(
        val accessToken: String,
        val refreshToken: String?,
        val expiresInSeconds: Long?,
        val scopes: List<String>,
    )

    /**
     * Build the Google authorization URL. Returns null when [clientId] is blank.
     */
    fun buildAuthorizationUrl(
        clientId: String,
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? {
        if (clientId.isBlank()) return null
        /**
         * A linked map keeps the parameter order stable in the built URL.
         */
        val params = linkedMapOf(
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "response_type" to "code",
            "scope" to scopes.joinToString(" "),
            "state" to state,
            "access_type" to "offline", // request a refresh token
            "code_challenge" to pkceChallenge,
            "code_challenge_method" to "S256",
        )
        /**
         * Values are form-encoded as UTF-8, so the space-joined scope list becomes "+" separators;
         * keys are fixed ASCII and left as is.
         */
        val query = params.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, StandardCharsets.UTF_8)}"
        }
        return "$AUTHORIZE_URL?$query"
    }

    /** Exchange an authorization code (+ PKCE verifier) for tokens. */
    suspend fun exchangeCode(
        http: HttpExecutor,
        providerTag: String,
        clientId: String,
        clientSecret: String,
        code: String,
        redirectUri: String,
        pkceVerifier: String,
    ): Tokens {
        // Unlike buildAuthorizationUrl, a blank client id here is an error, not a null result.
        if (clientId.isBlank()) throw IllegalArgumentException("$providerTag: client id not configured")
        val form = buildMap {
            put("client_id", clientId)
            put("code", code)
            put("code_verifier", pkceVerifier)
            put("redirect_uri", redirectUri)
            put("grant_type", "authorization_code")
            // client_secret is sent only when non-blank, so a public client posts the form without
            // it.
            if (clientSecret.isNotBlank()) put("client_secret", clientSecret)
        }
        val endpoint = TrustedEndpoint(TOKEN_URL, TOKEN_HOST)
        val resp = http.postForm(endpoint, form)
        return parseTokenResponse(providerTag, resp, "token exchange")
    }

    /** Mint a fresh access token from a stored refresh token. */
    suspend fun refresh(
        http: HttpExecutor,
        providerTag: String,
        clientId: String,
        clientSecret: String,
        currentRefresh: String,
    ): Tokens {
        // No blank client id check here; the form is posted with whatever client id is given.
        val form = buildMap {
            put("client_id", clientId)
            put("grant_type", "refresh_token")
            put("refresh_token", currentRefresh)
            if (clientSecret.isNotBlank()) put("client_secret", clientSecret)
        }
        val endpoint = TrustedEndpoint(TOKEN_URL, TOKEN_HOST)
        val resp = http.postForm(endpoint, form)
        val tokens = parseTokenResponse(providerTag, resp, "token refresh")
        // When the response omits refresh_token, carry the existing one forward.
        return tokens.copy(refreshToken = tokens.refreshToken ?: currentRefresh)
    }

    /**
     * Fetch the OIDC `userinfo` for an access token: returns the `sub` plus a
     * display name (the email when present, else the name, else the subject).
     * Null on a non-2xx response, a malformed body or a missing `sub`.
     */
    suspend fun userinfo(http: HttpExecutor, accessToken: String): Pair<String, String>? {
        val endpoint = TrustedEndpoint(USERINFO_URL, USERINFO_HOST)
        val resp = http.get(
            endpoint,
            mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"),
        )
        if (!resp.isOk) return null
        // Any parse failure or a non-object body yields null instead of throwing.
        val obj: JsonObject = runCatching { json.parseToJsonElement(resp.body).jsonObject }
            .getOrNull() ?: return null
        val sub = obj["sub"]?.jsonPrimitive?.contentOrNull ?: return null
        // The display name prefers email, then name, then falls back to the subject, so it is
        // never null once sub exists.
        val name = obj["email"]?.jsonPrimitive?.contentOrNull
            ?: obj["name"]?.jsonPrimitive?.contentOrNull ?: sub
        return sub to name
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private fun parseTokenResponse(
        providerTag: String,
        resp: HttpResponseResult,
        op: String,
    ): Tokens {
        // Every failure path throws IllegalArgumentException prefixed with the provider tag and
        // operation name.
        if (!resp.isOk) throw IllegalArgumentException("$providerTag: $op failed (HTTP ${resp.status})")
        val obj: JsonObject = runCatching { json.parseToJsonElement(resp.body).jsonObject }
            .getOrElse { throw IllegalArgumentException("$providerTag: malformed $op response") }

        // An HTTP 2xx body can still carry an "error" field; it is treated as a denial before any
        // token field is read.
        obj["error"]?.jsonPrimitive?.contentOrNull?.let { err ->
            throw IllegalArgumentException("$providerTag: $op denied ($err)")
        }
        val accessToken = obj["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("$providerTag: $op response missing access_token")
        val refreshToken = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
        // A non-numeric or absent expires_in becomes null, meaning no known expiry, rather than
        // failing the parse.
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        val scope = obj["scope"]?.jsonPrimitive?.contentOrNull.orEmpty()
        return Tokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresIn,
            scopes = scope.split(' ').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

    /** Minimal JSON string escape for hand-built request bodies. */
    fun jsonString(value: String): String {
        // Only quotes and backslashes are escaped; control characters such as newlines pass
        // through unchanged, so "a\"b" becomes "\"a\\\"b\"".
        val escaped = buildString {
            for (c in value) {
                when (c) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    else -> append(c)
                }
            }
        }
        return "\"$escaped\""
    }
}
