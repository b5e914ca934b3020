/*
 * Holds one sync run's summary for a Xero tenant, including its status, timing strings, covered
 * periods, record counts and reconciliation result.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer lets input that lacks importBatchId still decode, using null.
 */
@Serializable
data class CalderXeroSyncHistoryEntryDto(
    val syncId: String,
    val xeroTenantId: String,
    val xeroOrganisationName: String,
    val status: String,
    val syncMode: String,
    val startedAt: String,
    val completedAt: String,
    val importedPeriod: String,
    val periodsCovered: List<String>,
    val syncCheckpoint: String,
    val recordCounts: CalderXeroSyncCountsDto,
    val reconciliationPassed: Boolean,
    val reconciliationWarnings: List<String>,
    val importBatchId: String? = null,
)
