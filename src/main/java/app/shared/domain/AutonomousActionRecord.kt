package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One action an executive completed (or failed) without a human, for human-dependency metrics. */
@Serializable
data class AutonomousActionRecord(
    val actionId: String,
    val tenantId: String,
    val executiveInstanceId: String? = null,
    val succeeded: Boolean,
    val description: String,
    val occurredAt: Instant,
    val traceId: String,
) {
    /** The ledger keys rows by this id. */
    val recordId: String get() = actionId
}
