package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class CalderXeroIntegrationService(
    private val db: Database,
    private val commercialRepo: CommercialRepository = CommercialRepository(db),
    private val commercialEngine: CalderCommercialEngine = CalderCommercialEngine(db, commercialRepo),
    private val tokenVault: CalderXeroTokenVault = CalderXeroTokenVault(),
    private val gateway: XeroApiGateway = DefaultXeroApiGateway(),
    private val clientIdProvider: () -> String = {
        System.getenv("CALDER_XERO_CLIENT_ID")?.trim().takeUnless { it.isNullOrEmpty() }
            ?: System.getenv("XERO_CLIENT_ID")?.trim().orEmpty()
    },
    private val clientSecretProvider: () -> String = {
        System.getenv("CALDER_XERO_CLIENT_SECRET")?.trim().takeUnless { it.isNullOrEmpty() }
            ?: System.getenv("XERO_CLIENT_SECRET")?.trim().orEmpty()
    },
    private val redirectUriProvider: () -> String = {
        System.getenv("CALDER_XERO_REDIRECT_URI")?.trim().takeUnless { it.isNullOrEmpty() }
            ?: System.getenv("XERO_REDIRECT_URI")?.trim().takeUnless { it.isNullOrEmpty() }
            ?: System.getenv("APP_PUBLIC_BASE_URL")?.trim()?.removeSuffix("/")?.takeUnless { it.isNullOrEmpty() }?.let { "$it/portal/executives/calder" }
            ?: "https://portal-host.example/portal/executives/calder"
    },
    private val authorizeUrlProvider: () -> String = {
        System.getenv("XERO_AUTHORIZE_URL")?.trim().takeUnless { it.isNullOrEmpty() }
            ?: "https://login.xero.com/identity/connect/authorize"
    },
) {

    companion object {
        private const val OAUTH_ATTEMPT_FACT_CATEGORY = "calder_xero_oauth_attempt"
        private const val CONNECTION_FACT_CATEGORY = "calder_xero_connection"

        /** Granular read-only scopes requested during the Xero OAuth flow. */
        val REQUIRED_GRANULAR_READ_ONLY_SCOPES = listOf(
            "offline_access",
            "accounting.settings.read",
            "accounting.reports.trialbalance.read",
            "accounting.reports.profitandloss.read",
            "accounting.reports.balancesheet.read",
            "accounting.banktransactions.read",
        )

        private const val OAUTH_ATTEMPT_TTL_MS = 15 * 60 * 1000L

    }

    private val json = Json { configureJson(this) }

    private val secureRandom = SecureRandom()

    fun getConnectionState(tenantId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val liveConfigured = clientIdProvider().isNotBlank()
        val stored = loadConnectionRecord(tenantId)
        return if (stored == null) {
            CalderXeroConnectionStateDto(
                tenantId = tenantId,
                status = "DISCONNECTED",
                connectionMode = if (liveConfigured) "LIVE_OAUTH" else "DEMO_COMPANY_SANDBOX",
                liveOAuthConfigured = liveConfigured,
                demoCompanyAvailable = false,
                webhookVerificationConfigured = false,
                requiredGranularScopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
                aiDataGovernance = buildAiDataGovernance(),
                updatedAtUtc = Instant.now().toString(),
            )
        } else {
            toConnectionStateDto(stored, liveConfigured)
        }
    }

    /**
     * Compliance Mandate: Xero Developer Platform Terms strictly prohibit using
     * Xero API data (raw, derived, or aggregated) to train or fine-tune AI/ML models.
     * This method enforces that strict mandate by denying any external model invocation
     * unless the provider complies with zero-retention AND customer explicitly authorises it.
     */
    fun verifyExternalModelCompliance(
        customerAuthorised: Boolean,
        providerZeroRetentionConfirmed: Boolean,
        usedForModelTraining: Boolean = false,
    ): Boolean {
        if (usedForModelTraining) {
            throw IllegalArgumentException(
                "Xero Developer Platform Terms strictly prohibit using Xero API data (raw, derived, or aggregated) to train or fine-tune AI/ML models.",
            )
        }
        if (!customerAuthorised || !providerZeroRetentionConfirmed) {
            throw IllegalArgumentException(
                "Xero financial data cannot be sent to an external AI model without explicit customer authorisation and zero-data-retention provider terms.",
            )
        }
        return true
    }

    private fun buildAiDataGovernance(): CalderXeroAiGovernanceDto {
        val clientId = clientIdProvider()
        val clientSecret = clientSecretProvider()
        val missingKeys = buildList {
            if (clientId.isBlank()) add("CALDER_XERO_CLIENT_ID")
            if (clientSecret.isBlank()) add("CALDER_XERO_CLIENT_SECRET")
        }
        val isConfigured = missingKeys.isEmpty()
        
        return CalderXeroAiGovernanceDto(
            mandateReference = "XERO_DEVELOPER_PLATFORM_TERMS_2025_12_04",
            noModelTrainingPermitted = true,
            knowledgeGraphIsolated = true,
            externalModelProcessingDefault = false,
            externalModelExecutionMode = "DETERMINISTIC_IN_PROCESS_NO_MODEL_TRAINING",
            xeroAiApiKeysConfigured = isConfigured,
            aiActiveState = if (isConfigured) "LIVE_XERO_CREDENTIALS_CONFIGURED" else "MISSING_XERO_DEVELOPER_APP_CREDENTIALS",
            missingApiKeys = missingKeys,
            enforcementMessage = "Customer Xero accounting data is isolated per tenant, never used for AI model training or fine-tuning, and only processed deterministically in-process unless explicit customer authorisation and zero-data-retention provider terms are active.",
        )
    }

    fun startOAuthConnection(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthStartRequestDto = CalderXeroOAuthStartRequestDto(),
    ): CalderXeroOAuthStartResponseDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }

        val configuredClientId = clientIdProvider()
        val liveOAuth = configuredClientId.isNotBlank()
        val useDemo = request.useDemoCompany || !liveOAuth
        val connectionMode = if (useDemo) "DEMO_COMPANY_SANDBOX" else "LIVE_OAUTH"
        val redirectUri = request.redirectUri?.trim()?.takeUnless { it.isEmpty() } ?: redirectUriProvider()

        val attemptId = "xero-oauth-${UUID.randomUUID().toString().take(12)}"
        val state = "calder-xero-${generateUrlSafeToken(24)}"
        val codeVerifier = generateUrlSafeToken(48)
        val codeChallenge = pkceS256Challenge(codeVerifier)
        // The PKCE verifier is kept in the vault; the attempt only stores a reference to it.
        val verifierRef = "calder-xero-pkce:$tenantId:$attemptId"
        tokenVault.storeSecret(
            reference = verifierRef,
            secret = StoredVaultSecret(
                accessToken = codeVerifier,
                refreshToken = "",
                accessTokenExpiresAtEpochMs = System.currentTimeMillis() + OAUTH_ATTEMPT_TTL_MS,
                grantedScopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            ),
        )

        val now = System.currentTimeMillis()
        val expiresAtMs = now + OAUTH_ATTEMPT_TTL_MS
        val attempt = StoredOAuthAttempt(
            attemptId = attemptId,
            tenantId = tenantId,
            accountId = accountId,
            state = sha256Hex(state),
            codeVerifierRef = verifierRef,
            redirectUri = redirectUri,
            connectionMode = connectionMode,
            liveOAuthConfigured = liveOAuth,
            scopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            createdAtEpochMs = now,
            expiresAtEpochMs = expiresAtMs,
            consumed = false,
        )
        saveOAuthAttempt(tenantId, attempt)

        val clientIdForUrl = if (useDemo) "calder-xero-demo-client" else configuredClientId
        val scopeParam = REQUIRED_GRANULAR_READ_ONLY_SCOPES.joinToString(" ")
        val authorizationUrl = buildString {
            append(authorizeUrlProvider())
            append("?response_type=code")
            append("&client_id=").append(urlEncode(clientIdForUrl))
            append("&redirect_uri=").append(urlEncode(redirectUri))
            append("&scope=").append(urlEncode(scopeParam))
            append("&state=").append(urlEncode(state))
            append("&code_challenge=").append(urlEncode(codeChallenge))
            append("&code_challenge_method=S256")
        }

        val eventType = if (request.reconnect) "CALDER_XERO_RECONNECT_STARTED" else "CALDER_XERO_OAUTH_STARTED"
        commercialRepo.insertCommercialAudit(
            tenantId,
            eventType,
            "CALDER_XERO_CONNECTION",
            attemptId,
            "{\"attemptId\":\"$attemptId\",\"mode\":\"$connectionMode\",\"liveOAuthConfigured\":$liveOAuth,\"accountId\":${JsonPrimitive(accountId)}}",
        )

        return CalderXeroOAuthStartResponseDto(
            attemptId = attemptId,
            state = state,
            authorizationUrl = authorizationUrl,
            connectionMode = connectionMode,
            liveOAuthConfigured = liveOAuth,
            requiredGranularScopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            expiresAtUtc = Instant.ofEpochMilli(expiresAtMs).toString(),
        )
    }

}
