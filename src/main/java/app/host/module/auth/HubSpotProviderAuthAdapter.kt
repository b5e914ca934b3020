/*
 * Adapts HubSpot OAuth to the ProviderAuthAdapter contract by building the browser authorize URL,
 * trading an authorization code or refresh token for tokens, and probing a stored credential
 * through token introspection. Both token paths post a form through the injected HttpExecutor and
 * share parseTokenResponse, which turns the JSON reply into a ProviderAuthResult carrying a JSON
 * credential blob. validateCredential accepts either that blob or a bare access token, so it reads
 * the keys parseTokenResponse writes. The constructor secret is used unless a caller passes its
 * own at code exchange.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * `HubSpotProviderAuthAdapter` — `ProviderAuthAdapter` for the
 * `hubspot-crm` module (HubSpot OAuth).
 *
 * `validateCredential` introspects the access token via
 * `POST /oauth/2026-03/token/introspect`.
 */
class HubSpotProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String,
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION,
) : ProviderAuthAdapter {

    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = AUTHORIZE_URL
    override val tokenEndpoint: String = TOKEN_URL
    /**
     * True because both token calls send client_secret in the form body, and
     * exchangeAuthorizationCode fails fast on a blank one.
     */
    override val requiresClientSecret: Boolean = true

    /**
     * Default scope set:
     *   - CRM contacts read + write
     *   - CRM companies read + write
     *   - CRM deals read + write
     *   - CRM deal schemas read
     *   - oauth
     */
    override val defaultScopes: List<String> = listOf(
        "crm.objects.contacts.read",
        "crm.objects.contacts.write",
        "crm.objects.companies.read",
        "crm.objects.companies.write",
        "crm.objects.deals.read",
        "crm.objects.deals.write",
        "crm.schemas.deals.read",
        "oauth",
    )

    /**
     * Shared parser for token replies, introspection replies and stored credential blobs; every
     * read goes through parseToJsonElement and looks keys up by name.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? {
        // With no client id configured, the caller gets null instead of a URL.
        if (clientId.isBlank()) return null
        // The PKCE challenge is not included in the authorize URL.
        val params = linkedMapOf(
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "state" to state,
            "scope" to scopes.joinToString(" "),
        )
        // Keys are fixed literals and are not encoded, and linkedMapOf keeps their order. Only
        // values go through URLEncoder, which turns spaces into '+', so scopes ["oauth",
        // "crm.objects.deals.read"] become scope=oauth+crm.objects.deals.read.
        val query = params.entries.joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v, StandardCharsets.UTF_8)
        }
        return "$AUTHORIZE_URL?$query"
    }

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        // A non-null argument overrides the constructor secret even when blank, and require then
        // rejects the blank value with IllegalArgumentException.
        val secret = clientSecret ?: this.clientSecret
        require(secret.isNotBlank()) { "hubspot: client secret not configured" }
        val form = linkedMapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "client_secret" to secret,
            "redirect_uri" to redirectUri,
            "code" to code,
        )
        // The endpoint pairs TOKEN_URL with API_HOST, the host that URL names.
        val endpoint = TrustedEndpoint(TOKEN_URL, API_HOST)
        val resp = httpClient.postForm(endpoint, form)
        // Any non-OK status throws IllegalArgumentException whose message holds only the status
        // code, not the response body.
        require(resp.isOk) {
            "hubspot: token exchange failed (HTTP ${resp.status})"
        }
        return parseTokenResponse(resp.body)
    }

    /**
     * Uses only the constructor secret. The reply goes through the same parser, so a reply without
     * a new refresh_token yields a result and blob with no refresh token.
     */
    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        val endpoint = TrustedEndpoint(TOKEN_URL, API_HOST)
        val form = linkedMapOf(
            "grant_type" to "refresh_token",
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "refresh_token" to refreshToken,
        )
        val resp = httpClient.postForm(endpoint, form)
        require(resp.isOk) {
            "hubspot: token refresh failed (HTTP ${resp.status})"
        }
        return parseTokenResponse(resp.body)
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // A credential starting with '{' is read as a stored blob, trying accessToken before
        // access_token; anything else is used as the token itself. A parse failure, a missing key
        // or a blank value all end in hubspot-credential-missing before any network call.
        val accessToken = runCatching {
            val raw = credential
            if (raw.startsWith("{")) {
                val obj = json.parseToJsonElement(raw).jsonObject
                obj["accessToken"]?.jsonPrimitive?.contentOrNull
                    ?: obj["access_token"]?.jsonPrimitive?.contentOrNull
            } else raw
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return ProviderCredentialProbe(
                authenticated = false,
                reachable = false,
                accountIdentity = null,
                errorCode = "hubspot-credential-missing",
                errorMessage = "no access token in credential",
            )

        val endpoint = TrustedEndpoint(INTROSPECT_URL, API_HOST)
        val form = mapOf("token" to accessToken)
        val resp = httpClient.postForm(endpoint, form)
        // Timeout is checked before the status so it gets its own error code rather than
        // hubspot-invalid-token.
        if (resp.timedOut) {
            return ProviderCredentialProbe(
                authenticated = false,
                reachable = false,
                accountIdentity = null,
                errorCode = "hubspot-timeout",
                errorMessage = "timeout",
            )
        }
        // Every other non-OK status is reported as an invalid token, with the status in the
        // message.
        if (!resp.isOk) {
            return ProviderCredentialProbe(
                authenticated = false,
                reachable = false,
                accountIdentity = null,
                errorCode = "hubspot-invalid-token",
                errorMessage = "HTTP ${resp.status}",
            )
        }
        val body = resp.body
        // A body that is not a JSON object ends here rather than throwing.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return ProviderCredentialProbe(
                authenticated = false,
                reachable = false,
                accountIdentity = null,
                errorCode = "hubspot-response-invalid",
                errorMessage = "malformed introspect response",
            )
        // Only an explicit false rejects the token; a reply with no active field falls through and
        // is treated as authenticated.
        if (obj["active"]?.jsonPrimitive?.booleanOrNull == false) {
            return ProviderCredentialProbe(
                authenticated = false,
                reachable = false,
                accountIdentity = null,
                errorCode = "hubspot-invalid-token",
                errorMessage = "token inactive",
            )
        }
        // hub_id is preferred over hubId, and a numeric id comes back as its text through
        // contentOrNull. If both are absent, the identity has a null id and a null display name.
        val hubId = obj["hub_id"]?.jsonPrimitive?.contentOrNull
            ?: obj["hubId"]?.jsonPrimitive?.contentOrNull
        val scopeStr = obj["scope"]?.jsonPrimitive?.contentOrNull
            ?: obj["scopes"]?.jsonPrimitive?.contentOrNull
        // A scope string "oauth  crm.objects.deals.read" with two spaces splits into ["oauth", "",
        // "crm.objects.deals.read"], and the filter drops the empty piece.
        val scopeList = scopeStr?.split(" ")?.filter { it.isNotBlank() }.orEmpty()
        return ProviderCredentialProbe(
            authenticated = true,
            reachable = true,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = hubId,
                displayName = hubId?.let { "HubSpot Portal $it" },
                environment = environment,
                scopes = scopeList,
            ),
        )
    }

    private fun parseTokenResponse(body: String): ProviderAuthResult {
        // A parse failure or non-object reply becomes IllegalArgumentException, the same type the
        // callers' require checks throw.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("hubspot: malformed token response")
        // The error key is checked before access_token, so a provider error is reported by its
        // code rather than as a missing token.
        val errorMarker = obj["error"]?.jsonPrimitive?.contentOrNull
        if (errorMarker != null) {
            throw IllegalArgumentException("hubspot: token error ($errorMarker)")
        }
        val accessToken = obj["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("hubspot: token response missing access_token")
        val refreshToken = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
        // Default to 1800 seconds when the response omits `expires_in`.
        val expiresInSeconds = obj["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 1800L
        // When the reply omits scope, defaultScopes is assumed, not the scopes that were
        // requested.
        val scopes = obj["scope"]?.jsonPrimitive?.contentOrNull
            ?.split(" ")?.filter { it.isNotBlank() }
            ?: defaultScopes
        val hubId = obj["hub_id"]?.jsonPrimitive?.contentOrNull
            ?: obj["hubId"]?.jsonPrimitive?.contentOrNull

        // Expiry is anchored to the local clock at parse time. For example, expires_in 1800 read
        // at 1,000,000 ms gives 1,000,000 + 1,800,000 = 2,800,000.
        val expiresAtEpochMillis = System.currentTimeMillis() + expiresInSeconds * 1000L
        // The blob writes each token under both camelCase and snake_case keys, so
        // validateCredential can read either one. Optional keys are left out when absent rather
        // than written as null. Numbers are appended raw and strings go through jsonString.
        val credentialJson = buildString {
            append("{")
            append("\"accessToken\":").append(jsonString(accessToken))
            append(",\"access_token\":").append(jsonString(accessToken))
            if (refreshToken != null) {
                append(",\"refreshToken\":").append(jsonString(refreshToken))
                append(",\"refresh_token\":").append(jsonString(refreshToken))
            }
            append(",\"expiresAtEpochMillis\":").append(expiresAtEpochMillis)
            append(",\"expires_in\":").append(expiresInSeconds)
            if (hubId != null) {
                append(",\"hub_id\":").append(jsonString(hubId))
                append(",\"providerAccountId\":").append(jsonString(hubId))
            }
            append(",\"scope\":").append(jsonString(scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = credentialJson,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresInSeconds,
            scopes = scopes,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = hubId,
                displayName = hubId?.let { "HubSpot Portal $it" },
                environment = environment,
                scopes = scopes,
            ),
        )
    }

    /**
     * Wraps the value in quotes and escapes only double quotes and backslashes, so ab"c becomes
     * "ab\"c".
     */
    private fun jsonString(value: String): String {
        val sb = StringBuilder()
        sb.append('"')
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                else -> sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * API_HOST is the host of both TOKEN_URL and INTROSPECT_URL and is passed alongside them to
     * TrustedEndpoint.
     */
    companion object {
        const val MODULE_KEY = "hubspot-crm"
        const val AUTHORIZE_URL = "https://app.hubspot.com/oauth/authorize"
        const val TOKEN_URL = "https://api.hubapi.com/oauth/2026-03/token"
        const val INTROSPECT_URL = "https://api.hubapi.com/oauth/2026-03/token/introspect"
        const val API_HOST = "api.hubapi.com"
    }
}
