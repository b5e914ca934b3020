/*
 * Serializable do-not-contact entry: recipient, domain or company, reason, source, a scope
 * defaulting to ADDRESS, optional expiry, and audit id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DncEntry(
    val id: String,
    val recipient: String,
    val domainOrCompany: String,
    val reason: DncReason,
    val source: String,
    val scope: DncScope = DncScope.ADDRESS,
    val expiry: Instant? = null,
    val createdAt: Instant,
    val auditId: String,
) {
    /**
     * entryId and recordedAt are unserialized aliases of id and createdAt.
     */
    val entryId: String get() = id
    val recordedAt: Instant get() = createdAt
}
