/*
 * Loads a tenant's finance snapshot through an in-memory cache that expires entries after
 * ttlMillis, keyed per tenant and per auth header. On a miss, one caller per key runs the fetcher
 * and the others wait on its CompletableDeferred. When a fetch times out or fails, callers fall
 * back to any cached snapshot, even an expired one, and otherwise to a snapshot with both fields
 * null.
 */
package app.host.executive

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

class CorporateFinanceSnapshotLoader(
    private val ttlMillis: Long = 60_000,
    private val timeoutMillis: Long = 8_000,
    private val clockMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val fetcher: suspend (app.host.hq.HqAccessContext, String) -> CorporateFinanceRemoteSnapshot?,
) {
    private data class CacheEntry(val snapshot: CorporateFinanceRemoteSnapshot, val expiresAtMillis: Long)

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<CorporateFinanceRemoteSnapshot>>()

    fun load(
        context: app.host.hq.HqAccessContext,
        authHeader: String,
    ): CorporateFinanceRemoteSnapshot {
        /**
         * Hashing the header keeps raw credentials out of the map and gives each credential within
         * a tenant its own entry.
         */
        val cacheKey = context.tenantId + ":" + sha256Key(authHeader)
        val now = clockMillis()
        // Serve a fresh cached snapshot without entering runBlocking.
        cache[cacheKey]?.takeIf { it.expiresAtMillis > now }?.let { return it.snapshot }
        /**
         * Blocks the calling thread until loadSuspend returns.
         */
        return runBlocking(Dispatchers.IO) {
            loadSuspend(cacheKey = cacheKey, context = context, authHeader = authHeader)
        }
    }

    internal suspend fun loadSuspend(
        cacheKey: String,
        context: app.host.hq.HqAccessContext,
        authHeader: String,
    ): CorporateFinanceRemoteSnapshot {
        val now = clockMillis()
        val cached = cache[cacheKey]
        if (cached != null && cached.expiresAtMillis > now) return cached.snapshot

        // Concurrent callers for the same key wait on the first caller's fetch.
        val owner = CompletableDeferred<CorporateFinanceRemoteSnapshot>()
        // Only the first caller's deferred is registered, and that caller becomes the one that
        // fetches. Later callers get the existing deferred back.
        val current = inFlight.putIfAbsent(cacheKey, owner)
        if (current != null) {
            // A waiter gives up after timeoutMillis and then falls back to the cached snapshot,
            // which may have expired.
            return withTimeoutOrNull(timeoutMillis) { current.await() } ?: cache[cacheKey]?.snapshot
                ?: CorporateFinanceRemoteSnapshot(financialControlCentreJson = null, issuedInvoicesJson = null)
        }

        return try {
            // Both a thrown exception and a timeout become null here.
            val fetched = withTimeoutOrNull(timeoutMillis) { runCatching { fetcher(context, authHeader) }.getOrNull() }
            val resolved = fetched ?: cache[cacheKey]?.snapshot ?: CorporateFinanceRemoteSnapshot(null, null)
            // Only snapshots carrying some data are cached.
            if (fetched != null && (fetched.financialControlCentreJson != null || fetched.issuedInvoicesJson != null)) {
                // Expiry counts from when the fetch finished. With a fetch ending at 1000 and a
                // ttl of 60000, the entry is served only while the clock is below 61000.
                cache[cacheKey] = CacheEntry(fetched, clockMillis() + ttlMillis)
            }
            // Completing the deferred hands the same result to every waiter.
            owner.complete(resolved)
            resolved
        } catch (t: Throwable) {
            val fallback = cache[cacheKey]?.snapshot ?: CorporateFinanceRemoteSnapshot(null, null)
            owner.complete(fallback)
            fallback
        } finally {
            // The two-argument remove only clears the entry if it still maps to this caller's
            // deferred.
            inFlight.remove(cacheKey, owner)
        }
    }

    private fun sha256Key(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the key is always 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
