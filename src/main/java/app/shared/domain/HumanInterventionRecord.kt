package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A human stepping into an executive's work, with the time it cost. */
@Serializable
data class HumanInterventionRecord(
    val recordId: String,
    val tenantId: String,
    val executiveInstanceId: String? = null,
    val kind: HumanInterventionKind,
    val description: String,
    val humanMinutes: Long,
    val hiddenRescue: Boolean = false,
    val relatedActionRef: String? = null,
    val occurredAt: Instant,
    val traceId: String,
)
