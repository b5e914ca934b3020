/*
 * One security event: a type string, detail text and when it occurred.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSecurityEventDto(
    val type: String,
    val detail: String,
    val occurredAt: Instant,
)
