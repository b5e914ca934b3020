package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One audited company operation, recorded whether it succeeded or failed. */
@Serializable
data class CompanyOperatingRun(
    val runId: String,
    val tenantId: String,
    val actorId: String,
    val dataMode: CompanyDataMode,
    val operation: String,
    val objectiveId: String?,
    val correlationId: String,
    val outcome: String,
    val durationMs: Long,
    val inputExecutives: List<String>,
    val evidenceRefs: List<String>,
    val occurredAt: Instant,
)
