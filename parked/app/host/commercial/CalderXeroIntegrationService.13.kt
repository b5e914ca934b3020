package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Holds Xero integration state; only the serialisable connection record is declared here, nested
 * so it is referenced as CalderXeroIntegrationService.StoredXeroConnectionRecord.
 */
class CalderXeroIntegrationService {

    // Persisted Xero connection state; optional fields fall back to their defaults when absent.
    @Serializable
    data class StoredXeroConnectionRecord(
        val tenantId: String,
        val status: String,
        val connectionMode: String,
        val liveOAuthConfigured: Boolean,
        val connected: Boolean,
        val reconnectRequired: Boolean = false,
        val tokenSecretRef: String? = null,
        val tokenExpiresAtEpochMs: Long? = null,
        val tokenRotationCount: Int = 0,
        val grantedScopes: List<String> = emptyList(),
        val selectedOrganisationId: String? = null,
        val availableOrganisations: List<CalderXeroOrganisationDto> = emptyList(),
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
        val syncedRecordIndex: Map<String, String> = emptyMap(),
        val autoSyncEnabled: Boolean = false,
        val autoSyncIntervalMinutes: Int = 360,
        val nextScheduledSyncAt: String? = null,
        val updatedAt: String,
    )
}
