/*
 * Keeps a do-not-contact list in the channel repository. add stores a lowercased entry, and
 * isBlocked scans every stored entry against a recipient at the injected clock's time. The clock
 * parameter lets callers fix the time used for creation stamps and expiry checks.
 */
package app.host.channel

import app.host.persistence.ChannelRepository
import app.shared.domain.DncEntry
import app.shared.domain.DncReason
import app.shared.domain.DncScope

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Do-not-contact list: records suppressed recipients and checks whether a
 * recipient is blocked.
 */
class DncService(
    private val repo: ChannelRepository,
    private val now: () -> Instant = { Clock.System.now() },
) {
    fun add(
        recipient: String,
        reason: DncReason,
        source: String,
        scope: DncScope = DncScope.ADDRESS,
        domainOrCompany: String? = null,
        expiry: Instant? = null,
    ): DncEntry {
        val entry = DncEntry(
            id = UUID.randomUUID().toString(),
            recipient = recipient.lowercase(),
            domainOrCompany = (domainOrCompany ?: recipient.substringAfter('@')).lowercase(),
            reason = reason,
            source = source,
            scope = scope,
            expiry = expiry,
            createdAt = now(),
            auditId = UUID.randomUUID().toString(),
        )
        repo.insertDnc(entry)
        return entry
    }

    fun isBlocked(recipient: String): Boolean {
        val at = now()
        val address = recipient.lowercase()
        val domain = address.substringAfter('@')
        return repo.loadDncEntries().any { entry ->
            if (entry.expiry != null && at >= entry.expiry!!) return@any false
            when (entry.scope) {
                // A live GLOBAL entry blocks every recipient.
                DncScope.GLOBAL -> true
                DncScope.ADDRESS -> entry.recipient == address
                DncScope.DOMAIN -> entry.domainOrCompany == domain
                // DOMAIN and COMPANY scopes both compare the stored value with the recipient's
                // domain.
                DncScope.COMPANY -> entry.domainOrCompany == domain
            }
        }
    }
}
