/*
 * Implements Google Drive OAuth2 sign-in for the host's auth modules. It builds the consent URL,
 * exchanges an authorization code or refresh token through GoogleOAuthSupport, looks up the
 * account through userinfo, and packs the tokens into a JSON credential blob. validateCredential
 * accepts either that blob or a raw token, calls the Drive "about" endpoint, and maps the HTTP
 * status to a probe result. The constructor's client secret is the fallback on code exchange and
 * the only secret used on refresh. A null userinfo result never fails an operation; it only leaves
 * the identity or the account id null.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GoogleDriveProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String,
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION
) : ProviderAuthAdapter {
    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = "https://accounts.google.com/o/oauth2/v2/auth"
    override val tokenEndpoint: String = "https://oauth2.googleapis.com/token"

    override var requiresClientSecret: Boolean = false
        private set

    override val defaultScopes: List<String> = listOf(
        "https://www.googleapis.com/auth/drive.readonly",
        "https://www.googleapis.com/auth/drive.file",
        "openid",
        "email"
    )

    private val json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>
    ): String? = GoogleOAuthSupport.buildAuthorizationUrl(
        clientId, redirectUri, state, pkceChallenge, scopes
    )

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?
    ): ProviderAuthResult {
        // A secret passed by the caller takes precedence; null falls back to the one given at
        // construction.
        val effectiveSecret = clientSecret ?: this.clientSecret
        val tokens = GoogleOAuthSupport.exchangeCode(
            httpClient, moduleKey, clientId, effectiveSecret, code, redirectUri, pkceVerifier
        )
        // The identity is null when userinfo yields nothing, but the result still carries the
        // tokens and the blob.
        val identity = userinfoIdentity(tokens.accessToken, tokens.scopes)
        return result(tokens, identity)
    }

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        val tokens = GoogleOAuthSupport.refresh(
            httpClient, moduleKey, clientId, clientSecret, refreshToken
        )
        val identity = userinfoIdentity(tokens.accessToken, tokens.scopes)
        return result(tokens, identity)
    }

    /**
     * Probes the credential against the Drive "about" endpoint; the account id comes from the
     * userinfo subject, as on exchange and refresh.
     */
    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        val accessToken = accessTokenFrom(credential)
        // An empty, blank or unparseable credential is reported as reachable but unauthenticated,
        // without any network call.
        if (accessToken.isNullOrBlank()) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "google-drive-credential-missing",
                errorMessage = "no access token in credential"
            )
        }
        val trusted = TrustedEndpoint(ABOUT_URL, API_HOST)
        val response = httpClient.get(
            trusted,
            mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json")
        )
        // A 2xx response makes a second request, to userinfo, for the subject, so two calls are
        // made per successful probe. Any status other than 2xx or 401, such as 403 or 500, counts
        // as reachable but failed. Status 0 or a timeout counts as unreachable.
        return when {
            response.status in 200..299 -> ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = aboutIdentity(response.body, GoogleOAuthSupport.userinfo(httpClient, accessToken)?.first)
            )
            response.status == 401 -> ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "google-drive-invalid-token",
                errorMessage = "credential rejected by Google Drive"
            )
            else -> ProviderCredentialProbe(
                reachable = !response.timedOut && response.status != 0,
                authenticated = false,
                errorCode = "google-drive-probe-failed",
                errorMessage = "Google Drive credential probe failed (HTTP ${response.status})"
            )
        }
    }

    private suspend fun userinfoIdentity(
        accessToken: String,
        scopes: List<String>
    ): ProviderAccountIdentity? {
        // The pair holds the subject and the display name. The account id is the subject prefixed
        // with "google:", so subject 123 becomes "google:123", matching the id aboutIdentity
        // builds.
        val who = GoogleOAuthSupport.userinfo(httpClient, accessToken) ?: return null
        val (subject, accountName) = who
        return ProviderAccountIdentity(
            providerAccountId = "google:$subject",
            displayName = accountName,
            environment = environment,
            scopes = scopes
        )
    }

    private fun result(
        tokens: GoogleOAuthSupport.Tokens,
        identity: ProviderAccountIdentity?
    ): ProviderAuthResult {
        // The expiry is made absolute at the moment of the call: expiresIn 3600 gives now +
        // 3,600,000 ms. A null expiry leaves the field out of the blob.
        val expiresAtEpochMillis = tokens.expiresInSeconds?.let {
            System.currentTimeMillis() + it * 1_000
        }
        val blob = buildString {
            append("{\"accessToken\":").append(GoogleOAuthSupport.jsonString(tokens.accessToken))
            // The refresh token is written under both a camelCase and a snake_case key. Both keys
            // are omitted when Google returned no refresh token.
            tokens.refreshToken?.let { token ->
                append(",\"refreshToken\":").append(GoogleOAuthSupport.jsonString(token))
                append(",\"refresh_token\":").append(GoogleOAuthSupport.jsonString(token))
            }
            if (expiresAtEpochMillis != null) {
                append(",\"expiresAtEpochMillis\":").append(expiresAtEpochMillis)
            }
            identity?.providerAccountId?.let {
                append(",\"providerAccountId\":").append(GoogleOAuthSupport.jsonString(it))
            }
            // Scopes are joined with spaces, so ["openid","email"] becomes "openid email". An
            // empty list gives an empty string, and the key is always present.
            append(",\"scope\":").append(GoogleOAuthSupport.jsonString(tokens.scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            expiresInSeconds = tokens.expiresInSeconds,
            scopes = tokens.scopes,
            accountIdentity = identity
        )
    }

    /** Accepts either a JSON credential blob or a raw access token. */
    private fun accessTokenFrom(credential: String): String? {
        // Input that does not start with "{" after leading whitespace is returned as the token
        // unchanged, including any whitespace. For JSON, "accessToken" is preferred over
        // "access_token". A parse failure or a non-object gives null.
        if (!credential.trimStart().startsWith("{")) return credential
        return runCatching {
            val obj = json.parseToJsonElement(credential).jsonObject
            obj["accessToken"]?.jsonPrimitive?.contentOrNull
                ?: obj["access_token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    private fun aboutIdentity(body: String, subject: String?): ProviderAccountIdentity? {
        // A body that is not a JSON object, or lacks a "user" object, gives no identity while the
        // probe still reports the token as valid; a failed userinfo lookup leaves the account id
        // null.
        val user = runCatching {
            json.parseToJsonElement(body).jsonObject["user"]?.jsonObject
        }.getOrNull() ?: return null
        val email = user["emailAddress"]?.jsonPrimitive?.contentOrNull
        // The display name falls back to the email address when "displayName" is missing or JSON
        // null.
        return ProviderAccountIdentity(
            providerAccountId = subject?.let { "google:$it" },
            displayName = user["displayName"]?.jsonPrimitive?.contentOrNull ?: email,
            environment = environment
        )
    }

    companion object {
        /**
         * Serves as this adapter's moduleKey, which is also passed into every GoogleOAuthSupport
         * token call.
         */
        const val MODULE_KEY: String = "google-drive"
        const val API_HOST: String = "www.googleapis.com"
        const val ABOUT_URL: String = "https://www.googleapis.com/drive/v3/about?fields=user"
    }
}
