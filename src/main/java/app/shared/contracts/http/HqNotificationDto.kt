/*
 * Describes one notification with its severity, category, subject, body, source and status, an
 * occurrence count between the first and last instants, and nullable acknowledgement and
 * resolution instants.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqNotificationDto(
    val notificationId: String,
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
    val acknowledgedAt: Instant?,
    val resolvedAt: Instant?,
)
