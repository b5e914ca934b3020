package app.host.commercial

import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps per-tenant Xero connection state in one JSON file; by default it lives at
 * state/xero-connections.json relative to the working directory, so the location moves if the
 * process starts elsewhere.
 */
class CalderXeroIntegrationService(
    private val tenantRegistryService: CalderTenantRegistryService,
    private val storeFile: Path = Path.of("state", "xero-connections.json"),
    private val vaultService: CalderVaultService = CalderVaultService(),
    private val oauthClient: XeroOAuthClient = DefaultXeroOAuthClient(),
    private val liveTokenResolver: XeroLiveTokenResolver? = RuntimeXeroLiveTokenResolver(),
    private val allowDemoBackfill: Boolean = true
) {
    /**
     * One Mutex per instance, so two services pointed at the same storeFile do not serialize
     * against each other.
     */
    private val mutex = Mutex()
    /**
     * ignoreUnknownKeys lets the file still load after a field is dropped from the record;
     * prettyPrint only affects how the file reads on disk.
     */
    private val codec = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Each call receives the app settings explicitly, so an implementation can stay stateless.
     */
    interface XeroOAuthClient {
        suspend fun exchangeAuthorizationCode(
            request: CalderXeroTokenExchangeRequestEntity,
            settings: XeroOAuthAppSettings
        ): XeroExchangedToken

        suspend fun refreshToken(
            refreshToken: String,
            settings: XeroOAuthAppSettings
        ): XeroExchangedToken

        suspend fun loadAvailableOrganisations(
            accessToken: String,
            settings: XeroOAuthAppSettings
        ): List<CalderXeroOrganisationDto>
    }

    /**
     * Every field after the first six has a default, so a stored record written before a field
     * existed still decodes; a new field without a default breaks loading older files.
     */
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
        val updatedAt: String
    )

}
