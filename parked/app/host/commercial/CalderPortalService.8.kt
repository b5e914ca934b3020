package app.host.commercial

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults keep the service self-contained: an in-memory store, timestamps as ISO-8601 strings
 * from Instant.toString, and random UUID strings as ids. Inject fixed lambdas for deterministic
 * output; memory stays null unless supplied.
 */
class CalderPortalService(
    private val store: CalderAnalysisStore = CalderAnalysisStore.InMemory(),
    private val clock: () -> String = { Instant.now().toString() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
    private val memory: CalderMemoryService? = null
) {

    // Serializable snapshot that bundles an analysis's identity, its authorship,
    // its financial context and its report.
    @Serializable
    data class CalderAnalysisSnapshotDto(
        val analysisId: String,
        val tenantId: String,
        val title: String,
        val createdByAccountId: String,
        val createdAt: String,
        val context: CalderFinancialContextDto,
        val report: CalderAnalysisReportDto,
    )
}
