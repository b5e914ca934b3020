package app.host.ops

import app.shared.contracts.http.HqNotificationDto
import app.shared.contracts.http.HqNotificationsDto
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Producer for operator-facing operational notifications. A recurrence of an open notification
 * with the same dedup key updates the existing row (occurrence count, last time, severity)
 * instead of creating a new one.
 */
class NotificationService(
    private val repository: OpsNotificationRepository,
    private val clock: () -> Instant = { Clock.System.now() }
) {
    /** Raise (or coalesce) a notification. Returns the notification id. Severity only escalates. */
    fun notify(req: NotifyRequest): String {
        // Blank tenant or dedup keys would merge unrelated notifications into one row, so they are
        // rejected up front.
        require(req.tenantId.isNotBlank()) { "tenantId required" }
        require(req.dedupKey.isNotBlank()) { "dedupKey required" }
        val now = clock()
        // Only open rows coalesce; once a notification is resolved, the same dedup key starts a
        // fresh row with its own id.
        val existing = repository.findOpenByDedup(req.tenantId, req.dedupKey)
        if (existing != null) {
            // Unknown severity names rank as INFO, so an unrecognised existing value is kept
            // unless the recurrence is WARNING or CRITICAL.
            val escalated = maxSeverity(existing.severity, req.severity.name)
            repository.bumpOccurrence(existing.notificationId, escalated, now)
            return existing.notificationId
        }
        // The prefix keeps notification ids distinguishable from other ids while the UUID keeps
        // them unique.
        val id = "ntf_${UUID.randomUUID()}"
        // A new row starts OPEN with one occurrence and first, last and created times all set to
        // now; the acknowledge and resolve times stay null.
        repository.insert(
            OpsNotificationRow(
                id, req.tenantId, req.dedupKey,
                req.severity.name, req.category, req.subject,
                req.body, req.sourceKind, req.sourceId,
                "OPEN", 1, now, now, now,
                null, null
            )
        )
        return id
    }

    fun acknowledge(tenantId: String, notificationId: String): Boolean =
        repository.acknowledge(tenantId, notificationId, clock())

    fun resolve(tenantId: String, notificationId: String): Boolean {
        return repository.resolve(tenantId, notificationId, clock())
    }

    fun notificationIdForDedup(tenantId: String, dedupKey: String): String? =
        repository.findOpenByDedup(tenantId, dedupKey)?.notificationId

    // The counts come from separate queries, so they may not match the listed rows if writes
    // happen in between.
    fun notifications(tenantId: String): HqNotificationsDto {
        val rows = repository.listForTenant(tenantId)
        return HqNotificationsDto(
            notifications = rows.map { it.toDto() },
            unacknowledgedCriticalCount = repository.countUnacknowledgedCritical(tenantId),
            openCount = repository.countByStatus(tenantId, "OPEN"),
            asOf = clock()
        )
    }

    /** A recurrence escalates the row only if it is more severe than what is already recorded. */
    private fun maxSeverity(a: String, b: String): String {
        // Ties keep the existing value, so an equal-severity recurrence never rewrites it.
        val rank = mapOf("INFO" to 0, "WARNING" to 1, "CRITICAL" to 2)
        return if ((rank[b] ?: 0) > (rank[a] ?: 0)) b else a
    }

    private fun OpsNotificationRow.toDto() = HqNotificationDto(
        notificationId = notificationId, severity = severity, category = category, subject = subject,
        body = body, sourceKind = sourceKind, sourceId = sourceId, status = status,
        occurrenceCount = occurrenceCount, firstAt = firstAt, lastAt = lastAt,
        acknowledgedAt = acknowledgedAt, resolvedAt = resolvedAt
    )
}
