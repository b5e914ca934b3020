/*
 * Runs the Google Ads OAuth2 flow (authorization URL, code exchange, refresh) and checks stored
 * credentials against the Ads API. The exchange and refresh paths both call the shared Google
 * OAuth helpers, fall back to the default scopes when the token response lists none, look up the
 * Google user identity, and serialize everything into a JSON credential blob. Validation reads the
 * access token back out of that blob or a raw token string. It then makes one Ads API call with
 * the developer token and a user-identity lookup, and maps the outcome to a probe result with
 * fixed error codes.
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
 * Google Ads authorization flow over the shared Google OAuth primitives.
 *
 * Requests the `adwords` scope together with `openid` and `email`. The stored
 * credential blob carries the access and refresh tokens, the expiry, the
 * provider account id and the granted scopes.
 *
 * The developer token is read from `GOOGLE_ADS_DEVELOPER_TOKEN` unless a
 * provider is injected.
 */
class GoogleAdsProviderAuthAdapter(
    private val httpClient: HttpExecutor,
    private val clientId: String,
    private val clientSecret: String = "",
    private val developerTokenProvider: () -> String = { System.getenv("GOOGLE_ADS_DEVELOPER_TOKEN").orEmpty() },
    private val environment: ProviderEnvironment = ProviderEnvironment.PRODUCTION,
) : ProviderAuthAdapter {

    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.OAUTH2
    override val authorizationEndpoint: String = "https://accounts.google.com/o/oauth2/v2/auth"
    override val tokenEndpoint: String = "https://oauth2.googleapis.com/token"
    override val requiresClientSecret: Boolean = false
    // Used when the token response lists no scopes; this list is then stored in the blob and
    // returned as the granted scopes.
    override val defaultScopes: List<String> = listOf(ADWORDS_SCOPE, "openid", "email")

    // Delegates entirely to the shared helper; only the client id comes from this adapter, and the
    // caller supplies the state and PKCE challenge.
    override fun buildAuthorizationUrl(
        redirectUri: String,
        state: String,
        pkceChallenge: String,
        scopes: List<String>,
    ): String? = GoogleOAuthSupport.buildAuthorizationUrl(
        clientId = clientId,
        redirectUri = redirectUri,
        state = state,
        pkceChallenge = pkceChallenge,
        scopes = scopes,
    )

    override suspend fun exchangeAuthorizationCode(
        code: String,
        redirectUri: String,
        pkceVerifier: String,
        clientSecret: String?,
    ): ProviderAuthResult {
        // A per-call client secret overrides the constructor one, which defaults to an empty
        // string.
        val tokens = GoogleOAuthSupport.exchangeCode(
            http = httpClient,
            providerTag = MODULE_KEY,
            clientId = clientId,
            clientSecret = clientSecret ?: this.clientSecret,
            code = code,
            redirectUri = redirectUri,
            pkceVerifier = pkceVerifier,
        )
        // An empty scope list from Google is replaced rather than stored empty, so the blob's
        // scope field is never an empty string.
        val scopes = tokens.scopes.ifEmpty { defaultScopes }
        // The identity may be null; the result is still built, just without an account id.
        val identity = googleIdentity(tokens.accessToken)
        return providerAuthResult(tokens, scopes, identity)
    }

    // Follows the same path as the code exchange, but always uses the constructor client secret.
    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        val tokens = GoogleOAuthSupport.refresh(
            http = httpClient,
            providerTag = MODULE_KEY,
            clientId = clientId,
            clientSecret = clientSecret,
            currentRefresh = refreshToken,
        )
        val scopes = tokens.scopes.ifEmpty { defaultScopes }
        val identity = googleIdentity(tokens.accessToken)
        return providerAuthResult(tokens, scopes, identity)
    }

    // Checks run in order: token present, developer token configured, Ads API call succeeds,
    // identity resolves. The first failure decides the error code.
    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        val accessToken = extractAccessToken(credential)
        // Covers a blank raw string and a JSON blob with no usable token field or that fails to
        // parse.
        if (accessToken.isNullOrBlank()) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "google-ads-credential-missing",
                errorMessage = "no access token in credential",
            )
        }
        // Trimmed so a whitespace-only environment value counts as unconfigured.
        val developerToken = developerTokenProvider().trim()
        if (developerToken.isBlank()) {
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "google-ads-developer-token-missing",
                errorMessage = "google ads developer token not configured",
            )
        }
        // List the accessible customers through the Google Ads API — exercises
        // the scoped credential + developer token.
        val response = httpClient.postJson(
            endpoint = TrustedEndpoint(url = ACCESSIBLE_CUSTOMERS_URL, expectedHost = API_HOST),
            body = "{}",
            headers = mapOf(
                "Authorization" to "Bearer $accessToken",
                "developer-token" to developerToken,
                "Accept" to "application/json",
            ),
        )
        // Success needs both the Ads call and the userinfo lookup; an Ads 200 with a failed
        // identity lookup still reports authenticated false.
        return when {
            response.isOk -> {
                val identity = googleIdentity(accessToken)
                if (identity == null) {
                    ProviderCredentialProbe(
                        reachable = true,
                        authenticated = false,
                        errorCode = "google-ads-identity-unavailable",
                        errorMessage = "Google identity could not be verified",
                    )
                } else {
                    ProviderCredentialProbe(
                        reachable = true,
                        authenticated = true,
                        accountIdentity = identity,
                    )
                }
            }
            else -> ProviderCredentialProbe(
                reachable = response.status != 0 && !response.timedOut,
                authenticated = false,
                errorCode = when (response.status) {
                    // A status of 0 or a timeout marks the host unreachable; any HTTP error
                    // status, such as 500, keeps reachable true and falls to the generic code.
                    401 -> "google-ads-invalid-token"
                    403 -> "google-ads-probe-forbidden"
                    else -> "google-ads-probe-failed"
                },
                errorMessage = "Google Ads credential probe failed",
            )
        }
    }

    // Returns null when the userinfo helper yields nothing; otherwise the pair's first value
    // becomes the account id and the second the email, tagged with the configured environment.
    private suspend fun googleIdentity(accessToken: String): ProviderAccountIdentity? {
        val pair = GoogleOAuthSupport.userinfo(httpClient, accessToken) ?: return null
        val (sub, email) = pair
        return ProviderAccountIdentity(
            providerAccountId = sub,
            email = email,
            environment = environment,
        )
    }

    private fun providerAuthResult(
        tokens: GoogleOAuthSupport.Tokens,
        scopes: List<String>,
        identity: ProviderAccountIdentity?,
    ): ProviderAuthResult {
        // Converts the relative lifetime to an absolute time. For example, 3600 seconds becomes
        // the current time plus 3,600,000 ms; with no expiry, the field is left out of the blob.
        val expiresAt = tokens.expiresInSeconds
            ?.let { System.currentTimeMillis() + it * 1000L }
        val blob = buildString {
            append("{")
            append("\"accessToken\":").append(GoogleOAuthSupport.jsonString(tokens.accessToken))
            // The refresh token is written under both camelCase and snake_case keys, and only when
            // Google returned one.
            tokens.refreshToken?.let {
                append(",\"refreshToken\":").append(GoogleOAuthSupport.jsonString(it))
                append(",\"refresh_token\":").append(GoogleOAuthSupport.jsonString(it))
            }
            expiresAt?.let { append(",\"expiresAtEpochMillis\":").append(it) }
            identity?.providerAccountId?.let {
                append(",\"providerAccountId\":").append(GoogleOAuthSupport.jsonString(it))
            }
            // Scopes are joined with single spaces. With the defaults, this gives the three
            // default scopes in one space-separated string.
            append(",\"scope\":")
                .append(GoogleOAuthSupport.jsonString(scopes.joinToString(" ")))
            append("}")
        }
        return ProviderAuthResult(
            credentialBlob = blob,
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            expiresInSeconds = tokens.expiresInSeconds,
            scopes = scopes,
            accountIdentity = identity,
        )
    }

    private fun extractAccessToken(credential: String): String? {
        // Anything not starting with a brace, including JSON with leading whitespace, is returned
        // as-is and used as the bearer token.
        if (!credential.startsWith("{")) return credential
        // Parse errors, a non-object root, or a non-primitive token field all become null through
        // runCatching; "accessToken" is preferred over "access_token".
        return runCatching {
            val root = json.parseToJsonElement(credential).jsonObject
            root["accessToken"]?.jsonPrimitive?.contentOrNull
                ?: root["access_token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    // Initialized at construction, so it is ready before any method calls extractAccessToken.
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Also passed as the provider tag to the shared OAuth helpers on exchange and refresh.
         */
        const val MODULE_KEY: String = "google-ads"

        const val DEVELOPER_TOKEN_ENV: String = "GOOGLE_ADS_DEVELOPER_TOKEN"

        const val API_HOST: String = "googleads.googleapis.com"

        const val ACCESSIBLE_CUSTOMERS_URL: String =
            "https://googleads.googleapis.com/v25/customers:listAccessibleCustomers"

        const val ADWORDS_SCOPE: String =
            "https://www.googleapis.com/auth/adwords"
    }
}
