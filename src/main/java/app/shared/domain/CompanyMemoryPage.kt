package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A page of the company ledger, newest first, with reconciled history on the first page. */
@Serializable
data class CompanyMemoryPage(
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val objectiveId: String?,
    val events: List<CompanyOperatingEvent>,
    val history: List<CompanyOperatingPayload.History>,
    val nextCursor: String?,
    val evidenceRefs: List<String>,
    val generatedAt: Instant,
)
