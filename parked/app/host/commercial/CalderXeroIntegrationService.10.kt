package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The clock is passed in as a function rather than read directly, so the epoch-millisecond times
 * this service records can be fixed by the caller.
 */
class CalderXeroIntegrationService(
    private val nowEpochMs: () -> Long,
    private val secureStore: CalderSecureTokenStore
) {
    /**
     * consumed defaults to false, so a newly built attempt starts unconsumed and the flag can be
     * omitted from serialized data.
     */
    @Serializable
    data class StoredOAuthAttempt(
        val attemptId: String,
        val tenantId: String,
        val accountId: String,
        val stateHash: String,
        val verifierSecretRef: String,
        val redirectUri: String,
        val connectionMode: String,
        val liveOAuthConfigured: Boolean,
        val requestedScopes: List<String>,
        val createdAtEpochMs: Long,
        val expiresAtEpochMs: Long,
        val consumed: Boolean = false
    ) {
        /**
         * The empty companion object allows extension functions to be declared on
         * StoredOAuthAttempt itself.
         */
        companion object
    }

    /**
     * The token fields, selected organisation and checkpoint are nullable with null defaults, so
     * records saved before a connection completes still decode.
     */
    @Serializable
    data class StoredXeroConnectionRecord(
        val tenantId: String,
        val status: String,
        val connectionMode: String,
        val liveOAuthConfigured: Boolean,
        val connected: Boolean,
        val reconnectRequired: Boolean,
        val tokenSecretRef: String? = null,
        val tokenExpiresAtEpochMs: Long? = null,
        val tokenRotationCount: Int = 0,
        val grantedScopes: List<String>,
        val selectedOrganisationId: String? = null,
        val availableOrganisations: List<CalderXeroOrganisationDto>,
        val lastSyncedAt: String? = null,
        val lastSyncStatus: String,
        val importedPeriod: String? = null,
        val periodsCovered: List<String>,
        val syncedRecordCount: Int,
        val latestSyncCounts: CalderXeroSyncCountsDto,
        val syncCheckpoint: String? = null,
        val reconciliationPassed: Boolean,
        val cashVerifiedFromXero: Boolean,
        val reconciliationChecks: List<CalderXeroReconciliationCheckDto>,
        val reconciliationWarnings: List<String>,
        val materialChanges: List<CalderXeroMaterialChangeDto>,
        val chartOfAccounts: List<CalderXeroAccountDto>,
        val syncHistory: List<CalderXeroSyncHistoryEntryDto>,
        val syncedRecordIndex: Map<String, String>,
        val autoSyncEnabled: Boolean,
        val autoSyncIntervalMinutes: Int,
        val nextScheduledSyncAt: String? = null,
        val updatedAt: String
    ) {
        companion object
    }
}
