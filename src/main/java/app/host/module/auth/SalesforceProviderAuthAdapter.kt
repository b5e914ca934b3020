/*
 * Connects a host module to Salesforce through the OAuth 2.0 authorization-code flow with PKCE,
 * and checks stored credentials. The environment picks one auth host, and the authorize and token
 * endpoints are both built from it. The authorization URL comes first. Its code is then exchanged,
 * or a refresh token is used, at the token endpoint, and both paths share the response parser. The
 * parser writes a JSON blob holding the access token, the instance URL and the org id. The probe
 * later reads that blob back under either key spelling and calls the org's userinfo endpoint, but
 * only after the instance host passes the Salesforce domain suffix check.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Salesforce CRM provider adapter using the OAuth 2.0 authorization code flow.
 * Salesforce tokens are tied to a specific org instance; the token response
 * carries the org's `instance_url` which subsequent API calls must be routed
 * to. The blob persists both.
 */
class SalesforceProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String,
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION,
) : ProviderAuthAdapter {

    /**
     * TEST maps to test.salesforce.com and every other environment to login.salesforce.com, so
     * changing the environment moves every endpoint below.
     */
    private val authHost: String =
        if (environment == ProviderEnvironment.TEST) "test.salesforce.com" else "login.salesforce.com"

    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = "https://$authHost/services/oauth2/authorize"
    override val tokenEndpoint: String = "https://$authHost/services/oauth2/token"
    override val requiresClientSecret: Boolean = true
    override val defaultScopes: List<String> = listOf("api", "refresh_token", "id")

    private val json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? {
        // Returns null rather than a URL when no client id is configured.
        if (clientId.isBlank()) return null
        val params = mapOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "state" to state,
            "code_challenge" to pkceChallenge,
            "code_challenge_method" to "S256",
            "scope" to scopes.joinToString(" "),
        )
        // Only values are encoded because the keys are fixed literals; URLEncoder does form
        // encoding, so the default scopes become api+refresh_token+id, and mapOf keeps the
        // parameters in insertion order.
        val query = params.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, StandardCharsets.UTF_8)}"
        }
        return "$authorizationEndpoint?$query"
    }

    /**
     * Sends the PKCE verifier that matches the challenge given to buildAuthorizationUrl.
     */
    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        // A secret passed by the caller overrides the one given to the constructor; a blank result
        // fails through require before any request is made.
        val effectiveSecret = clientSecret ?: this.clientSecret
        require(effectiveSecret.isNotBlank()) { "salesforce: client secret not configured" }
        val form = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "client_secret" to effectiveSecret,
            "code" to code,
            "redirect_uri" to redirectUri,
            "code_verifier" to pkceVerifier,
        )
        val resp = httpClient.postForm(
            endpoint = TrustedEndpoint(tokenEndpoint, authHost),
            body = form,
        )
        // Any non-OK status throws with that status, so the parser only ever sees bodies from
        // successful responses.
        if (!resp.isOk) throw IllegalArgumentException("salesforce: token exchange failed (HTTP ${resp.status})")
        return parseTokenResponse(resp.body)
    }

    /**
     * Always uses the constructor's client secret and shares parseTokenResponse with the code
     * exchange, so a refresh yields the same blob shape.
     */
    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        val form = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "refresh_token" to refreshToken,
        )
        val resp = httpClient.postForm(
            endpoint = TrustedEndpoint(tokenEndpoint, authHost),
            body = form,
        )
        if (!resp.isOk) throw IllegalArgumentException("salesforce: token refresh failed (HTTP ${resp.status})")
        return parseTokenResponse(resp.body)
    }

    /**
     * Best-effort probe — calls `/services/oauth2/userinfo` against the
     * org's `instanceUrl` to surface an org id. A credential that is not
     * JSON-shaped is used as the raw access token.
     */
    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // Only text starting with { is treated as a blob; if it starts with { but does not parse,
        // the probe fails as unreachable without any network call.
        val parsed = if (credential.startsWith("{")) {
            runCatching { json.parseToJsonElement(credential).jsonObject }.getOrNull()
                ?: return ProviderCredentialProbe(
                    reachable = false,
                    authenticated = false,
                    errorCode = "salesforce-blob-invalid",
                    errorMessage = "malformed credential blob",
                )
        } else null

        // If the blob parsed but holds no token under either key, the probe returns early; if no
        // blob was parsed, the whole credential string is used as the bearer token.
        val accessToken = parsed?.get("accessToken")?.jsonPrimitive?.contentOrNull
            ?: parsed?.get("access_token")?.jsonPrimitive?.contentOrNull
            ?: if (parsed != null) return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "salesforce-credential-missing",
                errorMessage = "no access token in credential",
            ) else credential
        val instanceUrl = parsed?.get("instanceUrl")?.jsonPrimitive?.contentOrNull
            ?: parsed?.get("instance_url")?.jsonPrimitive?.contentOrNull
            ?: "https://$authHost"
        // The token is only sent to a host under one of the Salesforce
        // domains; a blob with a foreign instance_url would otherwise leak it.
        val instanceHost = runCatching { URI(instanceUrl).host }.getOrNull()
            ?: return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "salesforce-instance-invalid",
                errorMessage = "malformed instance_url",
            )
        // Matching on ".$it" rather than the bare suffix means na1.my.salesforce.com is accepted,
        // while evilsalesforce.com equals no suffix and does not end in .salesforce.com, so it is
        // rejected.
        val isTrustedHost =
            SALESFORCE_HOST_SUFFIXES.any { instanceHost == it || instanceHost.endsWith(".$it") }
        if (!isTrustedHost) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "salesforce-instance-untrusted",
                errorMessage = "instance host not a salesforce domain",
            )
        }
        val resp = httpClient.get(
            endpoint = TrustedEndpoint("$instanceUrl/services/oauth2/userinfo", instanceHost),
            headers = mapOf(
                "Authorization" to "Bearer $accessToken",
                "Accept" to "application/json",
            ),
        )
        // A timeout counts as unreachable, while any other non-OK status means the host answered
        // but refused the token.
        if (resp.timedOut) return ProviderCredentialProbe(
            reachable = false,
            authenticated = false,
            errorCode = "salesforce-timeout",
            errorMessage = "timeout",
        )
        if (!resp.isOk) return ProviderCredentialProbe(
            reachable = true,
            authenticated = false,
            errorCode = "salesforce-invalid-token",
            errorMessage = "HTTP ${resp.status}",
        )
        // A userinfo body that will not parse does not fail the probe; it still reports the
        // credential as authenticated, with null identity fields.
        val obj = runCatching { json.parseToJsonElement(resp.body).jsonObject }.getOrNull()
        val orgId = obj?.get("organization_id")?.jsonPrimitive?.contentOrNull
        val name = obj?.get("name")?.jsonPrimitive?.contentOrNull
            ?: obj?.get("preferred_username")?.jsonPrimitive?.contentOrNull
        // With name Ann and org 00D1, the display name becomes "Ann (org 00D1)".
        return ProviderCredentialProbe(
            reachable = true,
            authenticated = true,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = orgId,
                displayName = name?.let { "$it (org $orgId)" },
                environment = environment,
            ),
        )
    }

    private fun parseTokenResponse(body: String): ProviderAuthResult {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("salesforce: malformed token response")
        // An error field makes the parse throw even if an access token is also present, and its
        // description is added to the message when one is given.
        val err = obj["error"]?.jsonPrimitive?.contentOrNull
        if (err != null) throw IllegalArgumentException("salesforce: token error ($err ${obj["error_description"]?.jsonPrimitive?.contentOrNull ?: ""})")
        val accessToken = obj["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("salesforce: token response missing access_token")
        val refreshToken = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
        val instanceUrl = obj["instance_url"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("salesforce: token response missing instance_url")
        val identityUrl = obj["id"]?.jsonPrimitive?.contentOrNull
        // The identity URL ends in /id/<orgId>/<userId>; the org id is the fifth segment.
        val orgId = identityUrl?.split("/")?.takeIf { it.size >= 5 }?.get(4)
        // Splitting on single spaces and dropping blanks turns a missing or empty scope into an
        // empty list instead of a list holding one empty string.
        val scopes = (obj["scope"]?.jsonPrimitive?.contentOrNull.orEmpty())
            .split(' ').filter { it.isNotBlank() }
        // Each value is written under both camelCase and snake_case keys so validateCredential can
        // read either spelling. Scope always comes last with no trailing comma, which lets every
        // earlier entry end in a comma even when the optional refresh and org entries are skipped.
        val blob = buildString {
            append("{")
            append("\"accessToken\":${jsonString(accessToken)},")
            append("\"access_token\":${jsonString(accessToken)},")
            if (refreshToken != null) {
                append("\"refreshToken\":${jsonString(refreshToken)},")
                append("\"refresh_token\":${jsonString(refreshToken)},")
            }
            append("\"instanceUrl\":${jsonString(instanceUrl)},")
            append("\"instance_url\":${jsonString(instanceUrl)},")
            if (orgId != null) {
                append("\"org_id\":${jsonString(orgId)},")
                append("\"providerAccountId\":${jsonString(orgId)},")
            }
            append("\"scope\":${jsonString(scopes.joinToString(" "))}")
            append("}")
        }
        // Expiry is left null because the parser never reads an expiry field from the response.
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = null,
            scopes = scopes,
            accountIdentity = ProviderAccountIdentity(
                providerAccountId = orgId,
                displayName = orgId?.let { "Salesforce Org $it" },
                environment = environment,
                scopes = scopes,
            ),
        )
    }

    /**
     * Wraps the value in double quotes, escaping only backslash and double quote; a"b becomes
     * "a\"b".
     */
    private fun jsonString(value: String): String {
        val sb = StringBuilder("\"")
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                else -> sb.append(c)
            }
        }
        sb.append("\"")
        return sb.toString()
    }

    companion object {
        /**
         * Exposed as moduleKey, the key under which this adapter is registered.
         */
        const val MODULE_KEY: String = "salesforce-crm"
        /**
         * Trusted Salesforce host suffixes. The instance host used when
         * validating a credential must equal or suffix-match one of these
         * domains before the adapter will send a token to it.
         */
        val SALESFORCE_HOST_SUFFIXES: List<String> = listOf(
            "salesforce.com",
            "force.com",
            "cloudforce.com",
        )
    }
}
