package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One append-only entry of the company coordination ledger. */
@Serializable
data class CompanyOperatingEvent(
    val eventId: String,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val actorId: String,
    val objectiveId: String?,
    val correlationId: String,
    val sourceExecutive: String,
    val hop: Int,
    val maxHops: Int,
    val participants: List<String>,
    val deduplicationKey: String,
    val parentEventId: String?,
    val payload: CompanyOperatingPayload,
    val createdAt: Instant,
)
