package app.host.account

import app.host.security.SecureCredentialStore
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the last online-verified customer authority so a signed-in desktop can keep working
 * offline for a bounded time. The lease is signed with a host key held in the secure credential
 * store, never outlives [maxLeaseMillis] or the verified licence expiry, and only answers for the
 * same account and personal workspace that sealed it.
 */
class OfflineCustomerAuthorityLeaseStore(
    private val file: File,
    private val credentials: SecureCredentialStore,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val maxLeaseMillis: Long = DEFAULT_MAX_LEASE_MILLIS,
) {
    /**
     * Guards the lease file only. Key handling and signing run outside it.
     */
    private val lock = Any()

    fun seal(session: AccountAuthStatus.SignedIn, entitledBusinessIds: List<String>, verifiedLicenseExpiresAtMillis: Long?) {
        val now = nowMillis()
        // For example, a licence ending in 10 hours gives a 10-hour lease, and no licence expiry
        // gives the full 72 hours.
        val expiresAt = minOf(now + maxLeaseMillis, verifiedLicenseExpiresAtMillis ?: Long.MAX_VALUE)
        // A licence already expired leaves nothing to carry offline.
        if (expiresAt <= now) {
            revoke()
            return
        }
        // When no key can be read or stored, nothing is written.
        val key = signingKey(create = true) ?: return
        // Business ids are deduplicated and sorted so the same set always signs to the same MAC.
        val unsigned = OfflineCustomerAuthorityLease(
            accountId = session.accountId,
            personalWorkspaceId = session.personalWorkspaceId,
            entitledBusinessIds = entitledBusinessIds.distinct().sorted(),
            verifiedAtMillis = now,
            leaseExpiresAtMillis = expiresAt,
            hmacSha256 = "",
        )
        // The MAC covers every field with hmacSha256 blanked. verify recomputes it the same way.
        val lease = unsigned.copy(hmacSha256 = sign(key, unsigned))
        synchronized(lock) {
            runCatching {
                file.parentFile?.mkdirs()
                // The lease is written to a sibling temp file and then renamed, so a reader never
                // sees half a lease. If the rename fails, the target is deleted and the rename
                // tried once more.
                val temp = File(file.parentFile, "${file.name}.tmp")
                temp.writeText(json.encodeToString(OfflineCustomerAuthorityLease.serializer(), lease))
                check(temp.renameTo(file) || (file.delete() && temp.renameTo(file))) { "lease could not be written" }
            }
        }
    }

    /** The lease, when it is intact, current, and sealed for this very session's account and workspace. */
    fun verify(session: AccountAuthStatus.SignedIn, currentMillis: Long = nowMillis()): OfflineCustomerAuthorityLease? {
        val lease = synchronized(lock) {
            runCatching { json.decodeFromString(OfflineCustomerAuthorityLease.serializer(), file.readText()) }.getOrNull()
        } ?: return null
        // Verification never creates a key, so a missing key means no lease.
        val key = signingKey(create = false) ?: return null
        val expected = sign(key, lease.copy(hmacSha256 = ""))
        // Constant-time comparison of the two hex strings.
        val intact = MessageDigest.isEqual(expected.toByteArray(), lease.hmacSha256.toByteArray())
        // A clock set back before the verification time is treated as tampering.
        val current = currentMillis >= lease.verifiedAtMillis && currentMillis < lease.leaseExpiresAtMillis &&
            lease.leaseExpiresAtMillis - lease.verifiedAtMillis <= maxLeaseMillis
        // The lease must also carry the current schema version and allow the personal workspace.
        return lease.takeIf {
            intact && current && it.schemaVersion == OfflineCustomerAuthorityLease.SCHEMA_VERSION &&
                it.accountId == session.accountId && it.personalWorkspaceId == session.personalWorkspaceId &&
                it.personalWorkspaceAllowed
        }
    }

    fun revoke() {
        synchronized(lock) { file.delete() }
    }

    /**
     * Any failure to read, decode or store the key gives null.
     */
    private fun signingKey(create: Boolean): ByteArray? = runCatching {
        val ref = credentials.refFor(KEY_NAME)
        credentials.retrieve(ref)?.let { return@runCatching Base64.getDecoder().decode(it) }
        if (!create) return@runCatching null
        // 32 random bytes, stored Base64-encoded under KEY_NAME.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        credentials.store(KEY_NAME, Base64.getEncoder().encodeToString(key))
        key
    }.getOrNull()

    private fun sign(key: ByteArray, lease: OfflineCustomerAuthorityLease): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val payload = json.encodeToString(OfflineCustomerAuthorityLease.serializer(), lease.copy(hmacSha256 = ""))
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * 72 hours, which is 259,200,000 ms.
         */
        const val DEFAULT_MAX_LEASE_MILLIS: Long = 72L * 60 * 60 * 1000
        private const val KEY_NAME = "offline-authority-lease-key"
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
