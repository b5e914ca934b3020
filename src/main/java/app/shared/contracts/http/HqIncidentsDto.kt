/*
 * Lists incidents with counts of open and critical incidents as of an instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqIncidentsDto(
    val incidents: List<HqIncidentDto>,
    val openIncidents: Int,
    val criticalIncidents: Int,
    val asOf: Instant,
)
