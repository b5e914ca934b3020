/*
 * Lists notifications with counts of open and unacknowledged critical ones as of an instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqNotificationsDto(
    val notifications: List<HqNotificationDto>,
    val unacknowledgedCriticalCount: Int,
    val openCount: Int,
    val asOf: Instant,
)
