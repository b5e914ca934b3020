package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Per-task engineering outcome; a human rescue is also written to the commercial audit. */
@Serializable
data class EngineeringEvidence(
    val evidenceId: String,
    val taskId: String,
    val summary: String,
    val outcome: String,
    val humanRescue: Boolean = false,
    val recordedAt: Instant,
    val correlationId: String,
) {
    /**
     * occurredAt is recordedAt under another name; computed, not stored.
     */
    val occurredAt: Instant get() = recordedAt
}
