/*
 * Checks a bearer token in stages: split into three segments, decode header and claims, require
 * RS256 and a key id, find the issuer key, verify the signature, then test claims in humanFrom.
 * Keys come from the issuer's OpenID metadata and JWKS documents and live in a map shared by all
 * calls. keyFor refetches that map under a mutex, and no more than once per refresh interval while
 * keys are cached. The checks here answer a refused token with null, and a failed key fetch is
 * caught and only leaves the lookup empty.
 */
package app.host.security

import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.time.Duration
import java.util.Base64

/**
 * Validates RS256 bearer tokens from an OpenID Connect issuer (Entra ID): signature against the
 * issuer's published keys, then issuer, audience, lifetime, and the scope and authorized party the
 * [config] requires. A valid token becomes the [AuthenticatedHuman] it names; anything else is null.
 */
open class AuthIdentityProvider(
    private val config: EntraIdConfig,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
    private val clock: Clock = Clock.System,
) {
    /**
     * Serializes refetches so concurrent unknown key ids trigger one download, not one each.
     */
    private val keysLock = Mutex()
    /**
     * The map is replaced whole, never changed in place; being volatile, the lock-free read in
     * keyFor sees the latest map.
     */
    @Volatile private var keys: Map<String, PublicKey> = emptyMap()
    @Volatile private var keysFetchedAtMillis = 0L

    open suspend fun validate(token: String): AuthenticatedHuman? {
        val parts = token.trim().split('.')
        if (parts.size != 3) return null
        val header = decodeObject(parts[0]) ?: return null
        val claims = decodeObject(parts[1]) ?: return null
        if (header.string("alg") != "RS256") return null
        val kid = header.string("kid") ?: return null
        val key = keyFor(kid) ?: return null
        // A malformed signature segment or a verifier error counts as an invalid signature rather
        // than an exception.
        val signatureValid = runCatching {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(key)
                // The signed input is the header and payload segments exactly as received, joined
                // by a dot, not re-encoded JSON.
                update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
                verify(Base64.getUrlDecoder().decode(parts[2]))
            }
        }.getOrDefault(false)
        if (!signatureValid) return null
        return humanFrom(claims)
    }

    private fun humanFrom(claims: JsonObject): AuthenticatedHuman? {
        val now = clock.now().epochSeconds
        if (claims.string("iss") != config.issuer) return null
        // `aud` may be one string or an array; any other shape gives an empty list, so the
        // audience check refuses it.
        val audiences = when (val aud = claims["aud"]) {
            is JsonArray -> aud.mapNotNull { (it as? JsonPrimitive)?.content }
            is JsonPrimitive -> listOf(aud.content)
            else -> emptyList()
        }
        if (config.audience !in audiences) return null
        val exp = claims.long("exp") ?: return null
        // With the 120-second skew and exp 1000, the token is accepted while now is below 1120 and
        // refused from 1120 on; nbf 1000 is accepted from now 880.
        if (exp + CLOCK_SKEW_SECONDS <= now) return null
        claims.long("nbf")?.let { if (it - CLOCK_SKEW_SECONDS > now) return null }
        config.requiredScope?.let { scope ->
            if (scope !in claims.string("scp").orEmpty().split(' ')) return null
        }
        config.requiredAuthorizedParty?.let { party ->
            if ((claims.string("azp") ?: claims.string("appid")) != party) return null
        }
        val tenant = claims.string("tid")
        // A token with no `tid` passes and counts as a member of the configured tenant; one naming
        // another tenant is refused.
        if (tenant != null && tenant != config.tenantId) return null
        val userId = claims.string("oid") ?: claims.string("sub") ?: return null
        val amr = (claims["amr"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val mfa = "mfa" in amr
        // Role strings are uppercased with dashes turned to underscores, so "a-b" is matched as
        // "A_B"; names with no HumanRole entry are dropped.
        val roles = (claims["roles"] as? JsonArray).orEmpty().mapNotNull { role ->
            val name = (role as? JsonPrimitive)?.content?.uppercase()?.replace('-', '_') ?: return@mapNotNull null
            HumanRole.entries.firstOrNull { it.name == name }
        }
        // Step-up time is set only when `amr` contains "mfa", and takes `auth_time`, else `iat`,
        // else the current time.
        return AuthenticatedHuman(
            userId = userId,
            displayName = claims.string("name") ?: claims.string("preferred_username") ?: userId,
            issuer = config.issuer,
            tenantMemberships = listOfNotNull(tenant ?: config.tenantId),
            roles = roles,
            sessionExpiresAt = Instant.fromEpochSeconds(exp),
            mfaVerified = mfa,
            stepUpAuthAt = if (mfa) Instant.fromEpochSeconds(claims.long("auth_time") ?: claims.long("iat") ?: now) else null,
        )
    }

    // An unknown key id refetches the issuer's keys, at most once per refresh interval.
    private suspend fun keyFor(kid: String): PublicKey? {
        keys[kid]?.let { return it }
        return keysLock.withLock {
            // Checked again under the lock, since a coroutine that held the lock may already have
            // fetched this key.
            keys[kid]?.let { return@withLock it }
            val nowMillis = clock.now().toEpochMilliseconds()
            // While keys are cached, an unknown id within five minutes of the last fetch gets null
            // without a download; with an empty cache every miss refetches.
            if (nowMillis - keysFetchedAtMillis < KEY_REFRESH_MILLIS && keys.isNotEmpty()) return@withLock null
            // Stamped before fetching, so a failed fetch with keys still cached also starts the
            // interval.
            keysFetchedAtMillis = nowMillis
            // On failure the previous map stays in use.
            runCatching { fetchKeys() }.onSuccess { keys = it }
            keys[kid]
        }
    }

    /**
     * Runs on the IO dispatcher because HttpClient.send blocks the thread.
     */
    private suspend fun fetchKeys(): Map<String, PublicKey> = withContext(Dispatchers.IO) {
        val metadata = getJson(config.metadataUrl)
        val jwksUri = metadata.string("jwks_uri") ?: error("issuer metadata has no jwks_uri")
        require(URI(jwksUri).scheme == "https") { "issuer keys must be served over https" }
        val keySet = getJson(jwksUri)["keys"] as? JsonArray ?: error("issuer key set is empty")
        val factory = KeyFactory.getInstance("RSA")
        keySet.mapNotNull { it as? JsonObject }
            .filter { it.string("kty") == "RSA" && (it.string("use") ?: "sig") == "sig" }
            .mapNotNull { jwk ->
                val kid = jwk.string("kid") ?: return@mapNotNull null
                val n = jwk.string("n") ?: return@mapNotNull null
                val e = jwk.string("e") ?: return@mapNotNull null
                // Modulus and exponent are unsigned big-endian values; signum 1 stops a set high
                // bit from making them negative.
                val spec = RSAPublicKeySpec(
                    BigInteger(1, Base64.getUrlDecoder().decode(n)),
                    BigInteger(1, Base64.getUrlDecoder().decode(e)),
                )
                kid to factory.generatePublic(spec)
            }.toMap()
    }

    private fun getJson(url: String): JsonObject {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // A non-200 answer throws, which keyFor's runCatching turns into keeping the old keys.
        check(response.statusCode() == 200) { "issuer metadata request failed (${response.statusCode()})" }
        return json.parseToJsonElement(response.body()).jsonObject
    }

    private fun decodeObject(segment: String): JsonObject? = runCatching {
        json.parseToJsonElement(String(Base64.getUrlDecoder().decode(segment), Charsets.UTF_8)).jsonObject
    }.getOrNull()

    /**
     * Only JSON strings count, so a claim given as a number or boolean reads as null and fails the
     * checks that need it.
     */
    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

    private companion object {
        const val CLOCK_SKEW_SECONDS = 120L
        const val KEY_REFRESH_MILLIS = 5 * 60_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}
