/*
 * Holds one operations notification as an immutable value, with severity, category and status kept
 * as plain strings rather than enums.
 */
package app.host.ops

import kotlinx.datetime.Instant

/**
 * Only deliveredAt, acknowledgedAt and resolvedAt may be null, while firstAt and lastAt are always
 * set.
 */
data class OpsNotificationRow(
    val notificationId: String,
    val tenantId: String,
    val dedupKey: String,
    val severity: String,
    val category: String,
    val subject: String,
    val body: String,
    val sourceKind: String,
    val sourceId: String,
    val status: String,
    val occurrenceCount: Int,
    val firstAt: Instant,
    val lastAt: Instant,
    val deliveredAt: Instant?,
    val acknowledgedAt: Instant?,
    val resolvedAt: Instant?,
)
