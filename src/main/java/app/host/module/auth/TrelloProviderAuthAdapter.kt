/*
 * Checks a Trello API key and token by fetching the member profile, and turns the outcome into a
 * credential probe that carries either an account identity or an error code. validateCredential
 * parses the stored credential into a key/token pair. It then sends one GET through the injected
 * HttpExecutor, with both values in an OAuth-style Authorization header, and maps the HTTP status
 * and body to a probe. The code exchange and refresh methods throw, and buildAuthorizationUrl
 * returns null, so validation is the only network path. The one shared state is the Json instance,
 * which parses both credentials and responses.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Trello API key/token connection adapter.
 *
 * The staged credential shape for this module accepts one of:
 * - raw `key:token` string
 * - JSON `{"apiKey":"...","token":"..."}`
 *
 * Refresh is not supported for this lane; replace the pair instead.
 */
class TrelloProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION,
) : ProviderAuthAdapter {
    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.API_KEY

    // API key/token connections have no authorization or token endpoint.
    override val authorizationEndpoint: String = ""
    override val tokenEndpoint: String = ""
    override val defaultScopes: List<String> = emptyList()
    override val requiresClientSecret: Boolean = false

    private val json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? = null // API key/token has no user authorization page

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        throw UnsupportedOperationException(
            "Trello API key/token connections do not support OAuth code exchange in this lane",
        )
    }

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        throw UnsupportedOperationException(
            "Trello API key/token connections do not support refresh; replace the key/token pair",
        )
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // A credential with the wrong shape is reported as reachable but unauthenticated, and no
        // request is sent, so callers see a bad credential rather than an outage.
        val pair = parseCredential(credential)
            ?: return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "trello-credential-shape",
                errorMessage = "expected key:token or JSON {\"apiKey\",\"token\"}",
            )
        val endpoint = TrustedEndpoint(
            url = ME_URL,
            expectedHost = API_HOST,
        )
        val headers = mapOf(
            "Authorization" to oauthHeader(pair.first, pair.second),
            "Accept" to "application/json",
        )
        val response = httpClient.get(endpoint, headers)
        // Only 200 counts as success. Apart from 401 and 403, every other status falls to the else
        // branch, and there a timeout is the only case that sets reachable to false.
        return when (response.status) {
            200 -> {
                val me = parseObject(response.body)
                    ?: return ProviderCredentialProbe(
                        reachable = true,
                        authenticated = false,
                        errorCode = "trello-profile-malformed",
                        errorMessage = "trello profile response malformed",
                    )
                // The id falls back to the username, so a profile of {"username":"ann"} yields the
                // account id "ann".
                val id = str(me, "id").ifBlank { str(me, "username") }
                if (id.isBlank()) {
                    return ProviderCredentialProbe(
                        reachable = true,
                        authenticated = false,
                        errorCode = "trello-account-missing",
                        errorMessage = "trello profile missing account identity",
                    )
                }
                // The display name tries fullName, then username, then id, so {"id":"5f1"} gets
                // the display name "5f1".
                val name = str(me, "fullName").ifBlank { str(me, "username").ifBlank { id } }
                ProviderCredentialProbe(
                    reachable = true,
                    authenticated = true,
                    accountIdentity = ProviderAccountIdentity(
                        providerAccountId = id,
                        displayName = name,
                        environment = environment,
                    ),
                )
            }
            // Trello answered here, so the server is marked reachable, and the failure is blamed
            // on the key/token pair.
            401, 403 -> ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "trello-credential-rejected",
                errorMessage = "trello rejected API key/token (HTTP ${response.status})",
            )
            else -> ProviderCredentialProbe(
                reachable = !response.timedOut,
                authenticated = false,
                errorCode = if (response.timedOut) "trello-probe-timeout" else "trello-probe-failed",
                errorMessage = if (response.timedOut) {
                    "trello probe timed out"
                } else {
                    "trello probe failed (HTTP ${response.status})"
                },
            )
        }
    }

    /** Returns (apiKey, token) from a JSON object or a raw `key:token` credential. */
    private fun parseCredential(rawCredential: String): Pair<String, String>? {
        // Trimming keeps surrounding whitespace or newlines out of the parsed key and token.
        val raw = rawCredential.trim()
        if (raw.isBlank()) return null
        // A leading brace commits to the JSON path, so malformed JSON returns null and is never
        // retried as a key:token split. apiKey falls back to key, and token falls back to
        // accessToken.
        if (raw.startsWith("{")) {
            val obj = parseObject(raw) ?: return null
            val key = str(obj, "apiKey").ifBlank { str(obj, "key") }
            val token = str(obj, "token").ifBlank { str(obj, "accessToken") }
            return if (key.isNotBlank() && token.isNotBlank()) key to token else null
        }
        // raw "key:token" staged string
        if (!raw.contains(":")) return null
        // The split happens at the first colon, so the token may itself contain colons: "k1:t:2"
        // gives key "k1" and token "t:2".
        val idx = raw.indexOf(':')
        val key = raw.substring(0, idx).trim()
        val token = raw.substring(idx + 1).trim()
        // A blank half after trimming rejects the whole credential, so " :abc" returns null.
        return if (key.isNotBlank() && token.isNotBlank()) key to token else null
    }

    /**
     * Parse errors, and valid JSON that is not an object such as an array, both become null
     * through runCatching.
     */
    private fun parseObject(body: String): JsonObject? = runCatching {
        json.parseToJsonElement(body).jsonObject
    }.getOrNull()

    /**
     * A missing key or a JSON null yields an empty string, which the callers' ifBlank fallbacks
     * rely on.
     */
    private fun str(obj: JsonObject, key: String): String =
        obj[key]?.jsonPrimitive?.contentOrNull ?: ""

    /** Builds an OAuth-style Authorization header carrying the API key and token. */
    private fun oauthHeader(key: String, token: String): String {
        // For key k and token t the header reads: OAuth oauth_consumer_key="k", oauth_token="t".
        return "OAuth oauth_consumer_key=\"${escape(key)}\", oauth_token=\"${escape(token)}\""
    }

    /**
     * Quotes and backslashes are escaped so a value cannot close its quoted parameter early: a"b
     * becomes a\"b.
     */
    private fun escape(value: String): String = buildString {
        for (ch in value) {
            when (ch) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(ch)
            }
        }
    }

    companion object {
        const val MODULE_KEY = "trello"
        const val API_HOST = "api.trello.com"
        /**
         * The fields query limits the profile to id, username and fullName, which are the only
         * fields validateCredential reads.
         */
        const val ME_URL = "https://$API_HOST/1/members/me?fields=id,username,fullName"
    }
}
