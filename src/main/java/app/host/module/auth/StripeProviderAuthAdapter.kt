/*
 * Checks a Stripe API key by calling the account endpoint and turning the reply into a
 * ProviderCredentialProbe, while the OAuth members return empty values, null or throw.
 * validateCredential first runs extractKey, which accepts a bare key or a JSON object holding one,
 * and classifyKey, which maps the key prefix to a test or production environment. The key is then
 * sent as a bearer token through httpClient, and the status and parsed body decide authentication
 * and account identity. Only the Json parser is shared between calls.
 */
package app.host.module.auth

import app.shared.domain.AuthType
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.ProviderEnvironment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Stripe credential adapter for API-key connections.  OAuth flows are not supported; a key is validated by probing
 * the fixed Stripe account endpoint with a fixed Stripe-Version.
 */
public class StripeProviderAuthAdapter(private val httpClient: HttpExecutor) : ProviderAuthAdapter {
    override val moduleKey: String = MODULE_KEY
    override val authType: AuthType = AuthType.API_KEY
    /**
     * Empty endpoints and scopes go with buildAuthorizationUrl returning null and the OAuth
     * methods throwing, as an API key needs no redirect flow.
     */
    override val authorizationEndpoint: String = ""
    override val tokenEndpoint: String = ""
    override val defaultScopes: List<String> = emptyList()
    override val requiresClientSecret: Boolean = false
    private val json: Json = Json { ignoreUnknownKeys = true }

    override fun buildAuthorizationUrl(redirectUri: String, state: String, pkceChallenge: String, scopes: List<String>): String? = null

    override suspend fun exchangeAuthorizationCode(code: String, redirectUri: String, pkceVerifier: String, clientSecret: String?): ProviderAuthResult {
        throw UnsupportedOperationException("Stripe Connect OAuth is not supported for this local API-key connection; use a customer-managed restricted API key")
    }

    override suspend fun refreshCredential(refreshToken: String): ProviderAuthResult {
        throw UnsupportedOperationException("Stripe API-key connections do not support credential refresh; replace the customer-managed restricted API key")
    }

    override suspend fun validateCredential(credential: String): ProviderCredentialProbe {
        // A credential with no recognisable key returns a shape error before any network call,
        // reported as reachable but unauthenticated.
        val key = extractKey(credential)?.let(::classifyKey) ?: return ProviderCredentialProbe(
            reachable = true,
            authenticated = false,
            errorCode = "stripe-credential-shape",
            errorMessage = "expected a Stripe key; restricted key rk_\u2026 recommended; sk_ accepted but discouraged"
        )
        val response = httpClient.get(
            endpoint = TrustedEndpoint(ACCOUNT_URL, API_HOST),
            headers = mapOf(
                "Authorization" to "Bearer ${key.value}",
                "Stripe-Version" to API_VERSION,
                "Accept" to "application/json"
            )
        )
        if (response.status == 200) {
            // A 200 whose body is not a JSON object, or has no non-blank string id, still counts
            // as unauthenticated, so only a usable account id marks success.
            val account = parseObject(response.body) ?: return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "stripe-account-malformed",
                errorMessage = "Stripe account probe returned a malformed response"
            )
            val id = string(account, "id")?.takeIf { it.isNotBlank() } ?: return ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "stripe-account-id-missing",
                errorMessage = "Stripe account probe did not return an account id"
            )
            // Falls back from business_profile.name to settings.dashboard.display_name to the id,
            // skipping blanks: a business_profile name of " " with no settings yields the id.
            val displayName = objectValue(account, "business_profile")?.let { string(it, "name") }?.takeIf(String::isNotBlank)
                ?: objectValue(account, "settings")?.let { objectValue(it, "dashboard") }?.let { string(it, "display_name") }?.takeIf(String::isNotBlank)
                ?: id
            return ProviderCredentialProbe(
                reachable = true,
                authenticated = true,
                accountIdentity = ProviderAccountIdentity(id, displayName, key.environment)
            )
        }
        // 401 and 403 mean the key was refused; any other status is reachable only as a 4xx
        // without timeout, so 429 gives reachable true with stripe-probe-failed, while 503, a 204
        // or a timeout give reachable false.
        return when (response.status) {
            401, 403 -> ProviderCredentialProbe(
                reachable = true,
                authenticated = false,
                errorCode = "stripe-credential-rejected",
                errorMessage = "Stripe rejected this API key (HTTP ${response.status})"
            )
            else -> ProviderCredentialProbe(
                reachable = response.timedOut.not() && response.status in 400..499,
                authenticated = false,
                errorCode = if (response.timedOut) "stripe-probe-timeout" else "stripe-probe-failed",
                errorMessage = if (response.timedOut) "Stripe account probe timed out" else "Stripe account probe failed (HTTP ${response.status})"
            )
        }
    }

    /**
     * Tries the trimmed credential as a bare key first, then as a JSON object whose fields are
     * checked in the listed order, taking the first value that classifies, untrimmed; bad JSON, a
     * non-object or no match gives null.
     */
    private fun extractKey(credential: String): String? {
        val trimmed = credential.trim()
        if (classifyKey(trimmed) != null) return trimmed
        val obj = runCatching { json.parseToJsonElement(trimmed).jsonObject }.getOrNull() ?: return null
        return listOf("apiKey", "api_key", "accessToken", "access_token", "token")
            .asSequence()
            .mapNotNull { key -> string(obj, key) }
            .firstOrNull { classifyKey(it) != null }
    }

    private fun parseObject(body: String): JsonObject? = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    /**
     * Returns a primitive's text, so a numeric field reads as its digits; JSON null, objects,
     * arrays and absent keys give null.
     */
    private fun string(obj: JsonObject, key: String): String? = obj[key]?.let { it as? JsonPrimitive }?.contentOrNull
    private fun objectValue(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    /**
     * Each prefix needs at least one more character, so "rk_test_" alone is rejected while
     * "rk_test_x" maps to TEST; rk_ and sk_ are accepted alike.
     */
    private fun classifyKey(value: String): StripeKey? = when {
        value.startsWith(RESTRICTED_TEST_PREFIX) && value.length > RESTRICTED_TEST_PREFIX.length -> StripeKey(value, ProviderEnvironment.TEST)
        value.startsWith(SECRET_TEST_PREFIX) && value.length > SECRET_TEST_PREFIX.length -> StripeKey(value, ProviderEnvironment.TEST)
        value.startsWith(RESTRICTED_LIVE_PREFIX) && value.length > RESTRICTED_LIVE_PREFIX.length -> StripeKey(value, ProviderEnvironment.PRODUCTION)
        value.startsWith(SECRET_LIVE_PREFIX) && value.length > SECRET_LIVE_PREFIX.length -> StripeKey(value, ProviderEnvironment.PRODUCTION)
        else -> null
    }

    /**
     * Carries the environment implied by the prefix into the returned ProviderAccountIdentity.
     */
    private data class StripeKey(val value: String, val environment: ProviderEnvironment)

    public companion object {
        public const val MODULE_KEY: String = "stripe"
        public const val API_HOST: String = "api.stripe.com"
        public const val ACCOUNT_URL: String = "https://api.stripe.com/v1/account"
        public const val API_VERSION: String = "2026-07-29.dahlia"

        private const val RESTRICTED_TEST_PREFIX: String = "rk_test_"
        private const val RESTRICTED_LIVE_PREFIX: String = "rk_live_"
        private const val SECRET_TEST_PREFIX: String = "sk_test_"
        private const val SECRET_LIVE_PREFIX: String = "sk_live_"
    }
}
