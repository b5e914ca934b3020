/*
 * Holds one serializable snapshot of a tenant's Xero link: connection and OAuth flags, the
 * selected and available organisations, token details, sync results, reconciliation outcomes,
 * chart of accounts, sync history, auto-sync schedule and AI data governance settings. Timestamps
 * and periods are carried as plain strings, not parsed dates.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, input may leave out any property that has a default, and decoding
 * fills in that default, so only the six properties without one are required. For example, a new
 * record starts with lastSyncStatus "NEVER_SYNCED" and a 360-minute (six-hour) auto-sync interval.
 */
@Serializable
data class CalderXeroConnectionStateDto(
    val tenantId: String,
    val status: String,
    val connectionMode: String,
    val liveOAuthConfigured: Boolean,
    val connected: Boolean,
    val reconnectRequired: Boolean = false,
    val selectedOrganisation: CalderXeroOrganisationDto? = null,
    val availableOrganisations: List<CalderXeroOrganisationDto> = emptyList(),
    val grantedScopes: List<String> = emptyList(),
    val tokenExpiresAt: String? = null,
    val tokenRotationCount: Int = 0,
    val lastSyncedAt: String? = null,
    val lastSyncStatus: String = "NEVER_SYNCED",
    val importedPeriod: String? = null,
    val periodsCovered: List<String> = emptyList(),
    val syncedRecordCount: Int = 0,
    val latestSyncCounts: CalderXeroSyncCountsDto = CalderXeroSyncCountsDto(),
    val syncCheckpoint: String? = null,
    val reconciliationPassed: Boolean = false,
    val cashVerifiedFromXero: Boolean = false,
    val reconciliationChecks: List<CalderXeroReconciliationCheckDto> = emptyList(),
    val reconciliationWarnings: List<String> = emptyList(),
    val materialChanges: List<CalderXeroMaterialChangeDto> = emptyList(),
    val chartOfAccounts: List<CalderXeroAccountDto> = emptyList(),
    val syncHistory: List<CalderXeroSyncHistoryEntryDto> = emptyList(),
    val autoSyncEnabled: Boolean = false,
    val autoSyncIntervalMinutes: Int = 360,
    val nextScheduledSyncAt: String? = null,
    val aiDataGovernance: CalderXeroAiGovernanceDto = CalderXeroAiGovernanceDto(),
    val updatedAt: String
)
