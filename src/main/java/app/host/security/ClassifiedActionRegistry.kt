/*
 * Holds classified actions under random ids for a limited time, so a later call can fetch an
 * action by id. The two public methods share one concurrent map: issue prunes expired entries,
 * then stores the action with an expiry. resolve returns the action only while it is unexpired and
 * was issued under the caller's policy version.
 */
package app.host.security

import app.shared.domain.ClassifiedAction
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ClassifiedActionRegistry(
    private val clock: () -> Instant = { Clock.System.now() },
    private val ttlSeconds: Long = 600,
) {
    private data class Entry(
        val action: ClassifiedAction,
        val expiresAtEpochMs: Long,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    fun issue(action: ClassifiedAction): String {
        pruneExpired()
        val classificationId = "classification-${UUID.randomUUID()}"
        /**
         * With the default 600 s, an action issued at 1,000 ms expires at 601,000 ms.
         */
        val expiresAt = clock().toEpochMilliseconds() + ttlSeconds * 1000L
        entries[classificationId] = Entry(action = action, expiresAtEpochMs = expiresAt)
        return classificationId
    }

    fun resolve(
        classificationId: String,
        currentPolicyVersion: String,
    ): ClassifiedAction? {
        if (classificationId.isBlank()) {
            return null
        }
        val now = clock().toEpochMilliseconds()
        val entry = entries[classificationId] ?: return null
        // Expired or issued under another policy version: drop it.
        if (entry.expiresAtEpochMs < now || entry.action.policyVersion != currentPolicyVersion) {
            // The two-argument remove deletes only if the id still maps to this entry, so an entry
            // stored under the same id in the meantime is kept.
            entries.remove(classificationId, entry)
            return null
        }
        return entry.action
    }

    private fun pruneExpired() {
        val now = clock().toEpochMilliseconds()
        entries.entries.removeIf { it.value.expiresAtEpochMs < now }
    }
}
