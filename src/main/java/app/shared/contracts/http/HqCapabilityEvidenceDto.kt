/*
 * Records one piece of capability evidence for a module's capability key, with a summary and an
 * occurrence instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqCapabilityEvidenceDto(
    val evidenceId: String,
    val moduleId: String,
    val capabilityKey: String,
    val summary: String,
    val occurredAt: Instant,
)
