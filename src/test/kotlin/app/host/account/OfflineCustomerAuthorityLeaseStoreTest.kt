/*
 * Tests that a sealed offline lease is honoured only for the same account and workspace, and only
 * within its time bound. The lease is kept in a file, with a credential store backed by an
 * in-memory map. The clock is fixed at `now` and leases are capped at one hour, so the bound is
 * the earlier of that cap and the licence expiry passed to seal. If the file is edited, or the
 * lease is sealed with a licence that has already expired, verify returns null.
 */
package app.host.account

import app.host.security.SecureCredentialStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class OfflineCustomerAuthorityLeaseStoreTest {
    @TempDir lateinit var dir: Path

    private val now = 1_000_000_000L
    private val hour = 3_600_000L
    private val file by lazy { dir.resolve("lease.json").toFile() }
    /**
     * The clock lambda always returns now, so every verify without an explicit currentMillis sees
     * the same instant, and maxLeaseMillis caps every lease at one hour.
     */
    private val leases by lazy { OfflineCustomerAuthorityLeaseStore(file, MemoryStore(), { now }, maxLeaseMillis = hour) }
    private val session = AccountAuthStatus.SignedIn("acct-1", "Ann", "ann@example.invalid", "ws-1", now + hour)

    @Test
    fun `a sealed lease answers only its own account and workspace, and only until its bound`() {
        leases.seal(session, listOf("biz-2", "biz-1", "biz-2"), verifiedLicenseExpiresAtMillis = now + 10 * hour)
        val lease = assertNotNull(leases.verify(session))
        // The duplicate biz-2 is dropped and the ids come back sorted. The licence runs ten hours,
        // so the one-hour cap sets the bound at now + hour.
        assertEquals(listOf("biz-1", "biz-2") to now + hour, lease.entitledBusinessIds to lease.leaseExpiresAtMillis)

        assertNull(leases.verify(session.copy(accountId = "acct-2")))
        assertNull(leases.verify(session.copy(personalWorkspaceId = "ws-2")))
        // At exactly the bound the lease no longer answers, so the bound is exclusive.
        assertNull(leases.verify(session, currentMillis = now + hour))
        assertNull(leases.verify(session, currentMillis = now - 1), "a clock set back is treated as tampering")

        // Here the licence ends one minute out, before the hour cap, so it sets the bound; an
        // empty business list still seals a lease.
        leases.seal(session, emptyList(), verifiedLicenseExpiresAtMillis = now + 60_000)
        assertEquals(now + 60_000, leases.verify(session)?.leaseExpiresAtMillis)
    }

    @Test
    fun `an edited lease or an already expired licence leaves no offline authority`() {
        leases.seal(session, listOf("biz-1"), verifiedLicenseExpiresAtMillis = null)
        // Swapping one id in the stored text is enough to make verify reject the whole lease.
        file.writeText(file.readText().replace("biz-1", "biz-9"))
        assertNull(leases.verify(session))

        // Resealing writes a fresh lease over the edited one, so verify answers again.
        leases.seal(session, listOf("biz-1"), verifiedLicenseExpiresAtMillis = null)
        assertNotNull(leases.verify(session))
        // A licence that expires at now is already over, so the sealed lease gives no authority.
        leases.seal(session, listOf("biz-1"), verifiedLicenseExpiresAtMillis = now)
        assertNull(leases.verify(session))
    }

    private class MemoryStore : SecureCredentialStore {
        private val blobs = mutableMapOf<String, String>()
        override val storageNamespace = "test"
        override fun isAvailable() = true
        /**
         * The blob is kept under the ref that refFor returns, and that ref is handed back, so
         * retrieve and remove use the same key.
         */
        override fun store(connectionId: String, blob: String) = refFor(connectionId).also { blobs[it] = blob }
        override fun retrieve(ref: String): String? = blobs[ref]
        override fun remove(ref: String) { blobs.remove(ref) }
    }
}
