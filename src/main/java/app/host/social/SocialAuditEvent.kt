/*
 * Serializable record of one actor's action on an entity within a tenant, with its result and
 * optional details.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class SocialAuditEvent(
    val eventId: String,
    val tenantId: String,
    val actorId: String,
    val timestamp: String,
    val entityId: String,
    val action: String,
    val result: String,
    val details: String = ""
)
