/*
 * Serializable payload that identifies a single notification by its id alone.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class ResolveNotificationRequest(val notificationId: String)
