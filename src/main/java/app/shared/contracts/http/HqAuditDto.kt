/*
 * Lists HQ audit events with the instant the list was generated.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqAuditDto(
    val events: List<HqAuditEventDto>,
    val generatedAt: Instant,
)
