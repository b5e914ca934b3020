/*
 * One event on an incident, with its tenant, type, actor, detail and creation time.
 */
package app.host.ops

import kotlinx.datetime.Instant

data class OpsIncidentEventRow(
    val eventId: String,
    val incidentId: String,
    val tenantId: String,
    val eventType: String,
    val actor: String,
    val detail: String,
    val createdAt: Instant,
)
