/*
 * Runs the OAuth2 authorization-code flow with PKCE, choosing the adapter by module key. A start
 * is split into prepare, which makes the verifier, challenge, state and attempt id, and persist,
 * which stores the verifier securely and records the attempt with only a hash of the state.
 * Completion checks the attempt against tenant, status, state and redirect URI, exchanges the
 * code, stores the blob and consumes the attempt. Refresh replaces a stored credential, allowing
 * one at a time per tenant and connection.
 */
package app.host.module.auth

import app.host.persistence.OAuthAttemptRepository
import app.host.security.SecureCredentialStore
import app.shared.contracts.http.OAuthAttemptStatusDto
import app.shared.domain.AuthType
import app.shared.domain.Id
import app.shared.domain.OAuthAttempt
import app.shared.domain.ProviderAccountIdentity
import app.shared.domain.TenantId
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.io.encoding.Base64

/**
 * Converts a repository row into the domain snapshot, wrapping raw ids in their typed forms; a
 * null connectionId is not passed on as null.
 */
fun attemptSnapshotOf(row: OAuthAttemptRepository.OAuthAttemptRow): OAuthAttempt =
    OAuthAttempt(
        attemptId = Id(row.attemptId),
        tenantId = TenantId(row.tenantId),
        moduleId = Id(row.moduleId),
        connectionId = Id(row.connectionId ?: ""),
        stateHash = row.stateHash,
        pkceVerifierSecretRef = row.pkceVerifierSecretRef,
        redirectUri = row.redirectUri,
        expiresAt = row.expiresAt,
        consumedAt = row.consumedAt,
        createdAt = row.createdAt,
    )

/**
 * Provider authorization use-cases: start, complete, cancel, refresh.
 *
 * Secrets are stored via [SecureCredentialStore].
 */
class ProviderAuthService(
    private val attemptRepo: OAuthAttemptRepository,
    private val credentials: SecureCredentialStore,
    private val registry: ConnectorAuthRegistry,
    private val clock: Clock = Clock.System,
    private val attemptTtlSeconds: Long = 600L,
) {

    // Sent back after a start, with expiresAt serialized as an ISO-8601 instant; it holds the raw
    // state, which the attempt row keeps only as a hash.
    @Serializable
    data class StartedAuthorization(
        val attemptId: String,
        val connectionId: String,
        val authorizationUrl: String,
        val state: String,
        val redirectUri: String,
        @Serializable(with = InstantIso8601Serializer::class)
        val expiresAt: Instant,
    )

    // An unpersisted start; the verifier lives only here until persistAuthorization stores it.
    internal class PreparedAuthorization(
        val tenantId: String,
        val moduleId: String,
        val verifier: String,
        val started: StartedAuthorization,
    )

    // expiresAtEpochSeconds is an absolute Instant, receipt time plus expiresInSeconds, or null
    // when the provider gave none.
    data class CompletedAuthorization(
        val credentialRef: String,
        val accountIdentity: ProviderAccountIdentity?,
        val expiresAtEpochSeconds: Instant?,
        val scopeSummary: String?,
    )

    data class RefreshedCredential(
        val credentialRef: String,
        val accountIdentity: ProviderAccountIdentity?,
        val expiresAtEpochSeconds: Instant?,
        val scopeSummary: String?,
    )

    fun startAuthorization(
        tenantId: String,
        moduleId: String,
        connectionId: String,
        redirectUri: String,
        moduleKey: String,
    ): StartedAuthorization? {
        /**
         * Null means the module key has no OAUTH2 adapter or the adapter built no URL.
         */
        val prepared = prepareAuthorization(tenantId, moduleId, connectionId, redirectUri, moduleKey) ?: return null
        return persistAuthorization(prepared)
    }

    /** Build the callback material before connection activation; persistence remains deferred. */
    internal fun prepareAuthorization(
        tenantId: String,
        moduleId: String,
        connectionId: String,
        redirectUri: String,
        moduleKey: String,
        scopes: List<String> = emptyList(),
    ): PreparedAuthorization? {
        // An unknown key or another auth type yields null, not an error.
        val adapter = registry.adapterFor(moduleKey) ?: return null
        if (adapter.authType != AuthType.OAUTH2) return null

        // Sizes: the 48-byte verifier encodes to 64 characters with no padding, its SHA-256
        // challenge to 43 after trimming '=', and the 24-byte state to 32; the attempt id is "oa-"
        // plus 32 hex digits.
        val verifier = generatePkceVerifier()
        val challenge = pkceChallenge(verifier)
        val state = generateStateToken()
        val attemptId = "oa-" + randomToken(16)
        // Whole seconds: now at 1000.7 s with the default 600 s TTL gives 1600.
        val expiresAt = Instant.fromEpochSeconds(clock.now().epochSeconds + attemptTtlSeconds)
        // An empty scopes argument falls back to the adapter's defaults.
        val url = adapter.buildAuthorizationUrl(
            redirectUri = redirectUri,
            state = state,
            pkceChallenge = challenge,
            scopes = scopes.ifEmpty { adapter.defaultScopes },
        ) ?: return null

        return PreparedAuthorization(
            tenantId = tenantId,
            moduleId = moduleId,
            verifier = verifier,
            started = StartedAuthorization(
                attemptId = attemptId,
                connectionId = connectionId,
                authorizationUrl = url,
                state = state,
                redirectUri = redirectUri,
                expiresAt = expiresAt,
            ),
        )
    }

    /**
     * Store the PKCE verifier, then create the connection and the attempt inside [commit].
     *
     * The stored verifier is removed again if [commit] does not complete.
     */
    internal fun persistAuthorization(
        prepared: PreparedAuthorization,
        createConnection: () -> Unit = {},
        commit: (() -> StartedAuthorization) -> StartedAuthorization = { it() },
    ): StartedAuthorization {
        val started = prepared.started
        // A start whose expiry has passed throws IllegalStateException before anything is stored.
        check(started.expiresAt > clock.now()) {
            "prepared authorization expired before persistence"
        }
        // Stored first so its reference can go into the attempt row.
        val verifierSecretRef = credentials.store(
            connectionId = "oauth-pkce-${started.attemptId}",
            blob = prepared.verifier,
        )
        // committed flips only after commit returns, so if createConnection, the insert or the
        // wrapper throws, closing cleanup removes the stored verifier.
        var committed = false
        val cleanup = AutoCloseable {
            if (!committed) credentials.remove(verifierSecretRef)
        }
        return cleanup.use {
            // commit lets a caller wrap connection creation and the attempt insert in its own unit
            // of work; the default just runs the block.
            val result = commit {
                createConnection()
                // Only the 64-character SHA-256 hex of state is saved; completion hashes the
                // returned state and compares.
                attemptRepo.create(
                    attemptId = started.attemptId,
                    tenantId = prepared.tenantId,
                    moduleId = prepared.moduleId,
                    connectionId = started.connectionId,
                    stateHash = sha256Hex(started.state),
                    pkceVerifierSecretRef = verifierSecretRef,
                    redirectUri = started.redirectUri,
                    expiresAt = started.expiresAt,
                )
                started
            }
            committed = true
            result
        }
    }

    /** Exchange authorization code; stores credential blob server-side only. */
    suspend fun completeAuthorization(
        tenantId: String,
        attemptId: String,
        state: String,
        code: String,
        redirectUri: String,
        moduleKey: String,
    ): CompletedAuthorization {
        val attempt = attemptRepo.attemptForTenant(tenantId, attemptId)
            ?: error("OAuth attempt not found or tenant mismatch")
        val status = attemptRepo.statusOf(attempt)
        // Checked before any secret is read: status PENDING, matching state hash, exact redirect
        // URI; each failure throws IllegalArgumentException.
        require(status == OAuthAttemptStatusDto.PENDING) { "OAuth attempt is $status (must be PENDING)" }
        val expectedStateHash = sha256Hex(state)
        require(expectedStateHash == attempt.stateHash) { "OAuth state mismatch (possible CSRF/state substitution)" }
        require(redirectUri == attempt.redirectUri) { "redirect_uri mismatch" }

        val adapter = registry.adapterFor(moduleKey)
            ?: error("No adapter for module $moduleKey")
        val verifier = credentials.retrieve(attempt.pkceVerifierSecretRef)
            ?: error("PKCE verifier missing from secure store")

        val exchanged =
            try {
                // No client secret is passed. A failed exchange removes the verifier before
                // rethrowing, so this attempt cannot be completed later.
                adapter.exchangeAuthorizationCode(code, redirectUri, verifier, null)
            } catch (failure: Throwable) {
                credentials.remove(attempt.pkceVerifierSecretRef)
                throw failure
            }

        // finally removes the verifier after success and also when storing or consuming throws.
        try {
            val credRef =
                credentials.store(
                    connectionId = "oauth-cred-$attemptId",
                    blob = exchanged.credentialBlob,
                )

            // Consumed only after the credential has been stored.
            attemptRepo.consume(tenantId, attemptId)

            // 3600 received at epoch 1000 gives 4600; null leaves expiry null.
            val expiresAt = exchanged.expiresInSeconds?.let {
                Instant.fromEpochSeconds(clock.now().epochSeconds + it)
            }
            return CompletedAuthorization(
                credentialRef = credRef,
                accountIdentity = exchanged.accountIdentity,
                expiresAtEpochSeconds = expiresAt,
                scopeSummary = exchanged.accountIdentity?.scopeSummary,
            )
        } finally {
            // PKCE verifier is single-use — remove after exchange.
            credentials.remove(attempt.pkceVerifierSecretRef)
        }
    }

    /** Cancel an in-flight attempt; removes PKCE verifier from store. */
    fun cancelAttempt(tenantId: String, attemptId: String) {
        // An unknown attempt returns silently; otherwise the verifier goes before the row.
        val attempt = attemptRepo.attemptForTenant(tenantId, attemptId) ?: return
        credentials.remove(attempt.pkceVerifierSecretRef)
        attemptRepo.delete(tenantId, attemptId)
    }

    /**
     * Refresh a credential; at most one in-flight refresh per (tenantId:connectionId).
     */
    suspend fun refresh(
        tenantId: String,
        connectionId: String,
        credentialRef: String,
        moduleKey: String,
    ): RefreshedCredential {
        // Guard key per tenant and connection, e.g. t1:c1, held only in this instance's memory.
        val key = "$tenantId:$connectionId"
        synchronized(refreshLock) {
            // A concurrent refresh for the same key throws IllegalStateException instead of
            // waiting; the lock guards only the map.
            check(key !in inFlightRefresh) { "refresh already in flight for $key" }
            inFlightRefresh[key] = Unit
        }
        return try {
            val adapter = registry.adapterFor(moduleKey)
                ?: error("No adapter for module $moduleKey")
            val blob = credentials.retrieve(credentialRef)
                ?: error("credential missing from secure store")
            val refreshToken = extractRefreshToken(blob)
                ?: error("no refresh_token in blob")
            val exchanged = adapter.refreshCredential(refreshToken)
            // The new blob is keyed by connection id, not attempt id.
            credentials.remove(credentialRef)
            val newRef = credentials.store(
                connectionId = "oauth-cred-$connectionId",
                blob = exchanged.credentialBlob,
            )
            val expiresAt = exchanged.expiresInSeconds?.let {
                Instant.fromEpochSeconds(clock.now().epochSeconds + it)
            }
            RefreshedCredential(
                credentialRef = newRef,
                accountIdentity = exchanged.accountIdentity,
                expiresAtEpochSeconds = expiresAt,
                scopeSummary = exchanged.accountIdentity?.scopeSummary,
            )
        } finally {
            // Frees the key on success or failure so later refreshes are not blocked.
            synchronized(refreshLock) { inFlightRefresh.remove(key) }
        }
    }

    /** Purge expired or consumed attempts. */
    fun purgeExpiredAttempts(): Int = attemptRepo.purgeExpiredOrConsumed()

    fun findAttemptForConnectionUpdate(
        tenantId: String,
        attemptId: String,
    ): OAuthAttemptRepository.OAuthAttemptRow? =
        attemptRepo.attemptForTenant(tenantId, attemptId)

    // --- helpers ---

    private fun generatePkceVerifier(): String {
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        return Base64.UrlSafe.encode(bytes).trimEnd('=')
    }

    private fun pkceChallenge(verifier: String): String {
        // S256 form: SHA-256 of the UTF-8 verifier, then unpadded URL-safe Base64.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        return Base64.UrlSafe.encode(digest).trimEnd('=')
    }

    private fun generateStateToken(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.UrlSafe.encode(bytes).trimEnd('=')
    }

    private fun randomToken(byteCount: Int): String {
        val buf = ByteArray(byteCount)
        SecureRandom().nextBytes(buf)
        // %02x renders negative bytes unsigned, so -1 becomes ff.
        return buf.joinToString("") { b -> "%02x".format(b) }
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    // First quoted refresh_token value, e.g. {"refresh_token": "abc"} gives abc; no match gives
    // null.
    private fun extractRefreshToken(blob: String): String? =
        Regex("\"refresh_token\"\\s*:\\s*\"([^\"]+)\"").find(blob)?.groupValues?.get(1)

    // Keys of running refreshes; touched only inside synchronized(refreshLock).
    private val inFlightRefresh = mutableMapOf<String, Any>()
    private val refreshLock = Any()
}
