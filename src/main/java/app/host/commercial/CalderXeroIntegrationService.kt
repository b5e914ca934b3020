/*
 * Connects a tenant to Xero through an OAuth authorization-code flow with PKCE, keeps the tokens
 * in a vault and a per-tenant connection record in the host_facts table, and turns Xero accounting
 * data into preview rows for the commercial engine. startOAuthConnection saves a hashed state and
 * a vault reference to the PKCE verifier, and completeOAuthCallback must follow it to consume that
 * attempt, exchange the code, list organisations and store the token. syncNow refreshes the token
 * when it is close to expiry and fetches the chart of accounts, trial balance, profit and loss,
 * balance sheet and bank transaction pages through the gateway. It then runs three reconciliation
 * checks, drops rows already imported from Xero or from CSV, commits the rest, and saves the
 * record with its history and material changes. Each public operation that changes state reads the
 * tenant's single connection record, writes back a modified copy, and most also append an audit
 * row.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.Connection
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Every provider lambda runs again on each use, so changes to the environment take effect without
 * rebuilding the service. Client id and secret take the CALDER_ prefixed variable first and fall
 * back to the unprefixed one, with blank values counting as absent. The redirect URI then falls
 * back to APP_PUBLIC_BASE_URL with its trailing slash removed plus the portal path, and finally to
 * a fixed default. A blank client id is what switches the methods below into demo sandbox mode.
 */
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

        /**
         * An OAuth attempt and its PKCE verifier secret both expire 15 minutes after the start
         * call, and completeOAuthCallback rejects a callback that arrives later than that.
         */
        private const val OAUTH_ATTEMPT_TTL_MS = 15 * 60 * 1000L

    }

    // ignoreUnknownKeys lets stored records and Xero payloads that carry extra fields still
    // decode. encodeDefaults writes every defaulted field, so the stored JSON always holds the
    // full record.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // One shared source of randomness feeds both the OAuth state and the PKCE verifier through
    // generateUrlSafeToken.
    private val secureRandom = SecureRandom()

    // Read-only: it never writes. With no stored record it reports DISCONNECTED, choosing the mode
    // by whether a client id is configured right now. Otherwise it maps the stored record.
    fun getConnectionState(tenantId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // The live flag comes from the provider on every call, not from the liveOAuthConfigured
        // value saved in the record.
        val liveConfigured = clientIdProvider().isNotBlank()
        val stored = loadConnectionRecord(tenantId)
        return if (stored == null) {
            CalderXeroConnectionStateDto(
                tenantId = tenantId,
                status = "DISCONNECTED",
                connectionMode = if (liveConfigured) "LIVE_OAUTH" else "DEMO_COMPANY_SANDBOX",
                liveOAuthConfigured = liveConfigured,
                connected = false,
                aiDataGovernance = buildAiDataGovernance(),
                updatedAt = Instant.now().toString(),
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
        // The training check comes first, so a training use fails even when consent and zero
        // retention are both given.
        if (usedForModelTraining) {
            throw IllegalArgumentException(
                "Xero Developer Platform Terms strictly prohibit using Xero API data (raw, derived, or aggregated) to train or fine-tune AI/ML models.",
            )
        }
        // Both flags must be true. The method never returns false: every refusal is an exception,
        // so callers must treat a normal return as permission.
        if (!customerAuthorised || !providerZeroRetentionConfirmed) {
            throw IllegalArgumentException(
                "Xero financial data cannot be sent to an external AI model without explicit customer authorisation and zero-data-retention provider terms.",
            )
        }
        return true
    }

    // Every field is fixed except the credential status, which depends on whether id and secret
    // are non-blank. For example, with only an id set, missingKeys is [CALDER_XERO_CLIENT_SECRET]
    // and liveCredentialsConfigured is false. The listed key name is always the prefixed variable,
    // even though the unprefixed fallback can also supply the value.
    private fun buildAiDataGovernance(): CalderXeroAiGovernanceDto {
        val clientId = clientIdProvider()
        val clientSecret = clientSecretProvider()
        val missingKeys = buildList {
            if (clientId.isBlank()) add("CALDER_XERO_CLIENT_ID")
            if (clientSecret.isBlank()) add("CALDER_XERO_CLIENT_SECRET")
        }
        val isConfigured = missingKeys.isEmpty()
        
        return CalderXeroAiGovernanceDto(
            termsVersion = "XERO_DEVELOPER_PLATFORM_TERMS_2025_12_04",
            aiTrainingProhibited = true,
            externalModelRequiresConsentAndZeroRetention = true,
            externalModelDataSharingEnabled = false,
            processingMode = "DETERMINISTIC_IN_PROCESS_NO_MODEL_TRAINING",
            liveCredentialsConfigured = isConfigured,
            liveCredentialStatus = if (isConfigured) "LIVE_XERO_CREDENTIALS_CONFIGURED" else "MISSING_XERO_DEVELOPER_APP_CREDENTIALS",
            missingConfigurationKeys = missingKeys,
            complianceSummary = "Customer Xero accounting data is isolated per tenant, never used for AI model training or fine-tuning, and only processed deterministically in-process unless explicit customer authorisation and zero-data-retention provider terms are active.",
        )
    }

    // First half of the OAuth flow. It stores the verifier in the vault and a pending attempt in
    // host_facts, then returns the authorization URL and the plain state, which
    // completeOAuthCallback needs back.
    fun startOAuthConnection(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthStartRequestDto = CalderXeroOAuthStartRequestDto(),
    ): CalderXeroOAuthStartResponseDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }

        val configuredClientId = clientIdProvider()
        val liveOAuth = configuredClientId.isNotBlank()
        // Demo mode applies when the caller asks for it or when no client id is configured, so a
        // request for live mode without credentials quietly becomes a demo attempt.
        val useDemo = request.useDemoCompany || !liveOAuth
        val connectionMode = if (useDemo) "DEMO_COMPANY_SANDBOX" else "LIVE_OAUTH"
        // A redirect URI in the request overrides the provider; a blank one counts as absent. The
        // chosen value is stored so that the callback can reuse it.
        val redirectUri = request.redirectUri?.trim()?.takeUnless { it.isEmpty() } ?: redirectUriProvider()

        // The id uses the first 12 characters of a random UUID, which are hex digits and a hyphen,
        // so it is safe to put unescaped into the audit JSON below.
        val attemptId = "xero-oauth-${UUID.randomUUID().toString().take(12)}"
        // 24 random bytes become 32 base64url characters behind the prefix. Only the SHA-256 hash
        // of the state is stored; the plain value leaves this method once, in the response.
        val state = "calder-xero-${generateUrlSafeToken(24)}"
        // 48 random bytes give a 64-character verifier, inside the 43 to 128 character range that
        // PKCE allows.
        val codeVerifier = generateUrlSafeToken(48)
        val codeChallenge = pkceS256Challenge(codeVerifier)
        // The PKCE verifier is kept in the vault; the attempt only stores a reference to it.
        val verifierRef = "calder-xero-pkce:$tenantId:$attemptId"
        // The vault record type is reused for the verifier: it goes into the accessToken field,
        // the refresh token is empty, and the expiry matches the attempt TTL.
        tokenVault.storeSecret(
            secretRef = verifierRef,
            payload = StoredVaultSecret(
                accessToken = codeVerifier,
                refreshToken = "",
                expiresAtEpochMs = System.currentTimeMillis() + OAUTH_ATTEMPT_TTL_MS,
                scopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            ),
        )

        // This time is read separately from the vault expiry above, so the two expiries can differ
        // by a few milliseconds.
        val now = System.currentTimeMillis()
        val expiresAtMs = now + OAUTH_ATTEMPT_TTL_MS
        val attempt = StoredOAuthAttempt(
            attemptId = attemptId,
            tenantId = tenantId,
            accountId = accountId,
            stateHash = sha256Hex(state),
            verifierSecretRef = verifierRef,
            redirectUri = redirectUri,
            connectionMode = connectionMode,
            liveOAuthConfigured = liveOAuth,
            requestedScopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            createdAtEpochMs = now,
            expiresAtEpochMs = expiresAtMs,
            consumed = false,
        )
        // The fact id comes from the tenant alone, so each new start overwrites any pending
        // attempt for that tenant. Only the most recent state can complete, and a callback for an
        // older attempt fails the state check.
        saveOAuthAttempt(tenantId, attempt)

        // In demo mode the URL carries a fixed client id, even when a real one is configured.
        val clientIdForUrl = if (useDemo) "calder-xero-demo-client" else configuredClientId
        // Scopes are joined with spaces. urlEncode then form-encodes each space as '+', which
        // decodes back to a space in a query string.
        val scopeParam = REQUIRED_GRANULAR_READ_ONLY_SCOPES.joinToString(" ")
        // Parameters are appended after a literal '?', so authorizeUrlProvider must return a URL
        // that has no query string of its own.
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

        // The reconnect flag changes only the audit event type; the flow is otherwise identical.
        val eventType = if (request.reconnect) "CALDER_XERO_RECONNECT_STARTED" else "CALDER_XERO_OAUTH_STARTED"
        // accountId goes through JsonPrimitive so that it is quoted and escaped. The other values
        // in the payload are generated here and need no escaping.
        commercialRepo.insertCommercialAudit(
            tenantId,
            eventType,
            "CALDER_XERO_CONNECTION",
            attemptId,
            "{\"attemptId\":\"$attemptId\",\"mode\":\"$connectionMode\",\"liveOAuthConfigured\":$liveOAuth,\"accountId\":${JsonPrimitive(accountId)}}",
        )

        // The caller must pass the returned state back unchanged to completeOAuthCallback.
        // expiresAt is the attempt's own expiry, not a token expiry.
        return CalderXeroOAuthStartResponseDto(
            attemptId = attemptId,
            state = state,
            authorizationUrl = authorizationUrl,
            connectionMode = connectionMode,
            liveOAuthConfigured = liveOAuth,
            requestedScopes = REQUIRED_GRANULAR_READ_ONLY_SCOPES,
            expiresAt = Instant.ofEpochMilli(expiresAtMs).toString(),
        )
    }

    // Second half of the OAuth flow. The checks run in order: attempt exists, belongs to the
    // tenant, is not consumed, has not expired, and matches the state. Only then is the attempt
    // consumed, the verifier taken from the vault, the code exchanged, the organisations listed,
    // and the token and connection record saved.
    fun completeOAuthCallback(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthCallbackRequestDto,
    ): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }
        require(request.code.isNotBlank()) { "Xero authorization code is required." }
        require(request.state.isNotBlank()) { "Xero OAuth state is required." }

        // The state is trimmed before hashing. The generated state contains no whitespace, so a
        // correct value still hashes to the stored hash.
        val providedStateHash = sha256Hex(request.state.trim())
        // The tenant has a single attempt slot. The provided state is compared against that
        // attempt; it is not used to look the attempt up.
        val attempt = loadOAuthAttempt(tenantId)
            ?: throw IllegalArgumentException("No active Xero OAuth attempt found for tenant '$tenantId'.")

        // The stored payload's tenant is checked as well as the row columns used by
        // loadOAuthAttempt.
        require(attempt.tenantId == tenantId) { "Xero OAuth attempt does not belong to tenant '$tenantId'." }
        require(!attempt.consumed) { "Xero OAuth state has already been consumed." }
        // Expiry is checked before the state, so a late callback fails as expired even when its
        // state would match.
        require(System.currentTimeMillis() <= attempt.expiresAtEpochMs) { "Xero OAuth attempt has expired. Please start Connect Xero again." }

        // A mismatch is audited and throws while leaving the attempt unconsumed, so a correct
        // callback can still finish within the TTL.
        if (attempt.stateHash != providedStateHash) {
            commercialRepo.insertCommercialAudit(
                tenantId = tenantId,
                eventType = "CALDER_XERO_OAUTH_STATE_MISMATCH",
                entityType = "CALDER_XERO_CONNECTION",
                entityId = attempt.attemptId,
                payloadJson = "{\"attemptId\":\"${attempt.attemptId}\",\"accountId\":\"${jsonText(accountId)}\"}",
            )
            throw IllegalArgumentException("Xero OAuth state validation failed: state parameter mismatch.")
        }

        // OAuth state is a one-time anti-CSRF value. Consume it before token exchange to prevent replay.
        val consumedAttempt = attempt.copy(consumed = true)
        // The attempt is saved as consumed before any network call. If the exchange or the
        // organisation listing fails afterwards, the attempt stays spent and the user must start
        // again.
        saveOAuthAttempt(tenantId, consumedAttempt)

        // If the verifier is missing at this point, the attempt is already consumed, so this
        // failure also forces a fresh start.
        val verifierVaultSecret = tokenVault.readSecret(attempt.verifierSecretRef)
            ?: throw IllegalStateException("PKCE verifier missing from backend token vault.")
        // PKCE verifier is a one-time secret. It is removed as soon as it has been read.
        tokenVault.deleteSecret(attempt.verifierSecretRef)

        // A blank client id is replaced with a fixed demo id, and a blank secret is passed as
        // null, which the gateway receives as "no secret".
        val clientId = clientIdProvider().ifBlank { "colter-calder-xero-demo-client" }
        val clientSecret = clientSecretProvider().ifBlank { null }
        // The redirect URI must match the one used at authorization. A non-blank value from the
        // callback request wins; otherwise the URI stored with the attempt is used.
        val exchanged = gateway.exchangeAuthorizationCode(
            mode = attempt.connectionMode,
            clientId = clientId,
            clientSecret = clientSecret,
            code = request.code.trim(),
            redirectUri = request.redirectUri?.trim()?.takeIf { it.isNotEmpty() } ?: attempt.redirectUri,
            codeVerifier = verifierVaultSecret.accessToken,
        )

        // The freshly issued access token is used straight away to list the organisations it may
        // reach.
        val connections = gateway.listConnections(attempt.connectionMode, exchanged.accessToken)
        // With no organisations the method throws before anything is stored, so the tokens from
        // the exchange are discarded.
        require(connections.isNotEmpty()) { "Xero OAuth succeeded, but no authorised Xero organisations were returned by /connections." }

        // One vault slot per tenant, so reconnecting overwrites the earlier token.
        val tokenRef = "calder-xero-token:$tenantId"
        // When the exchange reports no scopes, the requested read-only list is recorded as
        // granted.
        val verifiedScopes = exchanged.scopes.ifEmpty { REQUIRED_GRANULAR_READ_ONLY_SCOPES }
        tokenVault.storeSecret(
            secretRef = tokenRef,
            payload = StoredVaultSecret(
                accessToken = exchanged.accessToken,
                refreshToken = exchanged.refreshToken,
                expiresAtEpochMs = exchanged.expiresAtEpochMs,
                scopes = verifiedScopes,
            ),
        )

        // The earlier selection survives only if it is still authorised; otherwise the first
        // returned organisation is chosen. For example, previous B with returned [A, B] keeps B,
        // while returned [A, C] selects A.
        val existing = loadConnectionRecord(tenantId)
        val selectedTenantId = existing?.selectedOrganisationId
            ?.takeIf { selected -> connections.any { it.xeroTenantId == selected } }
            ?: connections.first().xeroTenantId
        // Exactly one organisation ends up flagged as selected: the one matching selectedTenantId.
        val updatedConnections = connections.map { org -> org.copy(selected = org.xeroTenantId == selectedTenantId) }
        val now = Instant.now().toString()
        // An existing record is copied, so sync history, checkpoint, synced index and schedule
        // settings carry over. Only the connection and token fields listed in copy are replaced.
        val updated = (existing ?: StoredXeroConnectionRecord(
            tenantId = tenantId,
            status = "CONNECTED",
            connectionMode = attempt.connectionMode,
            liveOAuthConfigured = attempt.liveOAuthConfigured,
            connected = true,
            updatedAt = now,
        )).copy(
            status = "CONNECTED",
            connectionMode = attempt.connectionMode,
            liveOAuthConfigured = attempt.liveOAuthConfigured,
            connected = true,
            tokenSecretRef = tokenRef,
            tokenExpiresAtEpochMs = exchanged.expiresAtEpochMs,
            tokenRotationCount = (existing?.tokenRotationCount ?: 0) + 1,
            grantedScopes = verifiedScopes,
            selectedOrganisationId = selectedTenantId,
            availableOrganisations = updatedConnections,
            updatedAt = now,
        )
        // The record is saved after the vault write, so its tokenSecretRef always points at a
        // token that has already been stored.
        saveConnectionRecord(tenantId, updated)

        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_CONNECTED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = selectedTenantId,
            payloadJson = "{\"xeroTenantId\":\"$selectedTenantId\",\"orgCount\":${updatedConnections.size},\"mode\":\"${attempt.connectionMode}\",\"accountId\":\"${jsonText(accountId)}\"}",
        )

        // The live flag in the response reflects the current provider value, not
        // attempt.liveOAuthConfigured.
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    // Only changes which authorised organisation is selected. Tokens, sync data and the checkpoint
    // stay as they are, and the next syncNow reads from the new selection.
    fun selectOrganisation(tenantId: String, accountId: String, xeroTenantId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(xeroTenantId.isNotBlank()) { "xeroTenantId is required" }

        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'.")
        // A record that exists but is disconnected or marked reconnect-required with connected
        // false is refused here.
        check(existing.connected && existing.status != "DISCONNECTED") { "Xero connection is disconnected for tenant '$tenantId'. Please reconnect first." }

        // Only organisations returned by the last /connections call can be chosen.
        val selected = existing.availableOrganisations.firstOrNull { it.xeroTenantId == xeroTenantId }
            ?: throw IllegalArgumentException("Xero organisation '$xeroTenantId' is not authorised for this connection.")

        val updatedOrganisations = existing.availableOrganisations.map { org ->
            org.copy(selected = org.xeroTenantId == selected.xeroTenantId)
        }
        // The status is forced to CONNECTED; the check above already guarantees the record is
        // connected.
        val updated = existing.copy(
            status = "CONNECTED",
            selectedOrganisationId = selected.xeroTenantId,
            availableOrganisations = updatedOrganisations,
            updatedAt = Instant.now().toString(),
        )
        saveConnectionRecord(tenantId, updated)

        // Free-text values go through jsonText. The organisation id and currency are inserted into
        // the payload unescaped.
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_ORGANISATION_SELECTED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = selected.xeroTenantId,
            payloadJson = "{\"xeroTenantId\":\"${selected.xeroTenantId}\",\"name\":\"${jsonText(selected.name)}\",\"currency\":\"${selected.baseCurrency}\",\"accountId\":\"${jsonText(accountId)}\"}",
        )

        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    // Escapes backslashes and quotes so free text stays inside its JSON string value.
    private fun jsonText(value: String?): String =
        value.toString().replace("\\", "\\\\").replace("\"", "\\\"")

    // Swaps the stored refresh token for new tokens through the gateway. Every failure marks the
    // record RECONNECT_REQUIRED with connected false, after which syncNow and this method refuse
    // to run until completeOAuthCallback succeeds again.
    fun refreshAccessToken(tenantId: String, accountId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }

        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'.")

        val tokenRef = existing.tokenSecretRef
        // A record without a token reference, such as one left by disconnect, counts as
        // disconnected.
        if (!existing.connected || existing.status == "DISCONNECTED" || tokenRef == null) {
            throw IllegalStateException("Xero connection is disconnected or revoked for tenant '$tenantId'.")
        }

        val current = tokenVault.readSecret(tokenRef)
            ?: throw IllegalStateException("Xero token missing from backend vault. Reconnect required.")
        // With no refresh token there is nothing to rotate, so the record is marked
        // reconnect-required before the exception is thrown.
        if (current.refreshToken.isBlank()) {
            saveConnectionRecord(
                tenantId,
                existing.copy(
                    status = "RECONNECT_REQUIRED",
                    reconnectRequired = true,
                    connected = false,
                    updatedAt = Instant.now().toString()
                )
            )
            throw IllegalStateException("Xero refresh token is unavailable; reconnect required.")
        }

        // Any gateway exception is caught, recorded as a warning (the list stays distinct, so
        // repeated identical failures add one entry), and rethrown as IllegalStateException with
        // the original as its cause.
        val rotated = try {
            // A blank client id is replaced by a fixed demo id, as in completeOAuthCallback.
            val clientId = clientIdProvider().ifBlank { "sample-xero-demo-client" }
            val clientSecret = clientSecretProvider().ifBlank { null }
            gateway.refreshAccessToken(existing.connectionMode, clientId, clientSecret, current.refreshToken)
        } catch (ex: Exception) {
            val warning = "Xero token refresh failed (${ex.message}); please reconnect Xero."
            saveConnectionRecord(
                tenantId,
                existing.copy(
                    status = "RECONNECT_REQUIRED",
                    reconnectRequired = true,
                    connected = false,
                    reconciliationWarnings = (existing.reconciliationWarnings + warning).distinct(),
                    updatedAt = Instant.now().toString()
                )
            )
            throw IllegalStateException("Xero token refresh failed and requires re-authorisation: ${ex.message}", ex)
        }

        // Keep the previously granted scopes when the refresh response carries none.
        val resolvedScopes = rotated.scopes.ifEmpty { existing.grantedScopes }
        // The same vault slot is overwritten, so the previous access and refresh tokens are gone
        // once this returns.
        tokenVault.storeSecret(
            tokenRef,
            StoredVaultSecret(
                accessToken = rotated.accessToken,
                refreshToken = rotated.refreshToken,
                expiresAtEpochMs = rotated.expiresAtEpochMs,
                scopes = resolvedScopes
            )
        )

        // Fields not named here, including any earlier reconciliation warnings, carry over
        // unchanged; tokenRotationCount grows by one per successful refresh.
        val updated = existing.copy(
            status = "CONNECTED",
            connected = true,
            reconnectRequired = false,
            updatedAt = Instant.now().toString(),
            tokenExpiresAtEpochMs = rotated.expiresAtEpochMs,
            tokenRotationCount = existing.tokenRotationCount + 1,
            grantedScopes = resolvedScopes
        )
        saveConnectionRecord(tenantId, updated)
        // The audit entity is the selected organisation, or the tenant id when none is selected.
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_TOKEN_ROTATED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = existing.selectedOrganisationId ?: tenantId,
            payloadJson = """{"rotationCount":${updated.tokenRotationCount},"expiresAt":"${Instant.ofEpochMilli(rotated.expiresAtEpochMs)}","accountId":"$accountId"}"""
        )
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    // Idempotent: it works with or without a stored record, and it always ends with a DISCONNECTED
    // record and an audit row.
    fun disconnect(tenantId: String, accountId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val existing = loadConnectionRecord(tenantId)
        val tokenRef = existing?.tokenSecretRef
        // Revocation at Xero is attempted only when a token and a selected organisation both
        // exist. Any failure there is swallowed by runCatching, and the vault token is deleted
        // regardless.
        if (existing != null && tokenRef != null) {
            val current = tokenVault.readSecret(tokenRef)
            if (current != null && existing.selectedOrganisationId != null) {
                runCatching {
                    gateway.revokeConnection(existing.connectionMode, current.accessToken, existing.selectedOrganisationId)
                }
            }
            tokenVault.deleteSecret(tokenRef)
        }

        val now = Instant.now().toString()
        val liveConfigured = clientIdProvider().isNotBlank()
        // With no record, a fresh DISCONNECTED one is built. Otherwise the copy keeps the
        // organisation list (all deselected), sync history, chart of accounts, checkpoint and
        // synced index, and clears the token fields and the schedule.
        val revokedRecord = (existing ?: StoredXeroConnectionRecord(
            tenantId = tenantId,
            status = "DISCONNECTED",
            connectionMode = if (liveConfigured) "LIVE_OAUTH" else "DEMO_COMPANY_SANDBOX",
            liveOAuthConfigured = liveConfigured,
            connected = false,
            updatedAt = now
        )).copy(
            status = "DISCONNECTED",
            connected = false,
            reconnectRequired = false,
            selectedOrganisationId = null,
            availableOrganisations = existing?.availableOrganisations?.map {
                it.copy(selected = false)
            } ?: emptyList(),
            tokenSecretRef = null,
            tokenExpiresAtEpochMs = null,
            autoSyncEnabled = false,
            nextScheduledSyncAt = null,
            updatedAt = now
        )
        saveConnectionRecord(tenantId, revokedRecord)
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_DISCONNECTED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = existing?.selectedOrganisationId ?: tenantId,
            payloadJson = """{"accountId":"$accountId"}"""
        )
        // The live flag is computed once above and used both for a newly built record and for the
        // response.
        return toConnectionStateDto(revokedRecord, liveConfigured)
    }

    // Only stores schedule settings; nothing here runs a sync. syncNow sets nextScheduledSyncAt
    // again after each run.
    fun configureAutoSyncSchedule(
        tenantId: String,
        accountId: String,
        request: CalderXeroScheduleConfigRequestDto,
    ): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Connect Xero before configuring automatic sync schedule.")
        // The interval is clamped to between 15 minutes and one day. For example, 5 becomes 15,
        // and 2000 becomes 1440.
        val sanitizedInterval = request.intervalMinutes.coerceIn(15, 24 * 60)
        // Automatic sync is enabled only for a connected record. Otherwise the flag is stored as
        // false and no next run is set, but the clamped interval is still kept.
        val nextRun = if (request.autoSyncEnabled && existing.connected) {
            Instant.now().plus(Duration.ofMinutes(sanitizedInterval.toLong())).toString()
        } else {
            null
        }
        val updated = existing.copy(
            autoSyncEnabled = request.autoSyncEnabled && existing.connected,
            autoSyncIntervalMinutes = sanitizedInterval,
            nextScheduledSyncAt = nextRun,
            updatedAt = Instant.now().toString()
        )
        saveConnectionRecord(tenantId, updated)
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    // Sets the token expiry to two minutes in the past in both the vault and the record, so the
    // next syncNow, which reads the record's expiry, refreshes first. It returns silently when
    // there is no record, no token reference or no vault secret.
    fun expireAccessTokenForVerification(tenantId: String) {
        val record = loadConnectionRecord(tenantId) ?: return
        val tokenRef = record.tokenSecretRef ?: return
        val current = tokenVault.readSecret(tokenRef) ?: return
        val expiredAt = System.currentTimeMillis() - 120_000L
        tokenVault.storeSecret(tokenRef, current.copy(expiresAtEpochMs = expiredAt))
        saveConnectionRecord(
            tenantId,
            record.copy(tokenExpiresAtEpochMs = expiredAt)
        )
    }

    // ── CONNECTION SYNC ──
    fun syncNow(tenantId: String, accountId: String, request: CalderXeroSyncRequestDto): CalderXeroConnectionStateDto {
        // Runs one full sync for the tenant's selected organisation: check the connection, refresh
        // the token if needed, fetch, parse, reconcile, deduplicate, commit, then save the record
        // and audit. A rate limit or a failed refresh stops the sync before any rows are imported.
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }

        // var because the record is reloaded after each token refresh and replaced when a rate
        // limit is recorded.
        var record = loadConnectionRecord(tenantId) ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'. Connect Xero first.")
        if (!record.connected || record.status == "DISCONNECTED" || record.tokenSecretRef == null) {
            throw IllegalStateException("Xero connection is disconnected or revoked for tenant '$tenantId'. Please reconnect Xero.")
        }

        // Without a stored selection, the first available organisation is used. With neither, the
        // sync is refused.
        val selectedOrgId = record.selectedOrganisationId ?: record.availableOrganisations.firstOrNull()?.xeroTenantId
            ?: throw IllegalStateException("No Xero organisation is selected for tenant '$tenantId'.")
        // If the selected id is not in the organisation list, a placeholder organisation is built
        // from the id and a generated name.
        val selectedOrg = record.availableOrganisations.find { it.xeroTenantId == selectedOrgId }
            ?: CalderXeroOrganisationDto(selectedOrgId, selectedOrgId, "Xero Organisation ($selectedOrgId)", selected = true)

        val nowMs = System.currentTimeMillis()
        // A missing expiry counts as 0, which always triggers a refresh.
        val expiresAtMs = record.tokenExpiresAtEpochMs ?: 0L
        // Tokens with less than 60 seconds left are refreshed first. For example, one expiring in
        // 30 seconds is refreshed, while one expiring in 5 minutes is used as it is.
        if (expiresAtMs <= nowMs + 60_000L) {
            // A failed refresh throws here, after marking the record reconnect-required, so the
            // sync stops without fetching.
            refreshAccessToken(tenantId, accountId)
            // The refresh rewrote the record, so it is reloaded. The stale copy would otherwise
            // overwrite the new expiry and rotation count when finalRecord is saved.
            record = loadConnectionRecord(tenantId)!!
        }

        val vaultSecret = tokenVault.readSecret(record.tokenSecretRef!!)
            ?: throw IllegalStateException("Xero access token unavailable in backend vault. Please reconnect Xero.")

        val syncStartedAt = Instant.now().toString()
        val syncId = "xero-sync-" + UUID.randomUUID().toString().take(12)
        // An incremental request with no stored checkpoint, as on the first sync, still fetches
        // everything; syncMode below then reports INITIAL_FULL.
        val ifModifiedSince = if (request.incremental) record.syncCheckpoint else null
        // The checkpoint is taken before the fetch starts, so the next incremental sync asks for
        // changes from this moment rather than from the end of this run.
        val newSyncCheckpoint = Instant.now().toString()

        // Only these two gateway exceptions are handled; any other propagates, and the record,
        // checkpoint and index are left unchanged.
        val syncPayload = try {
            gateway.fetchFinancialSyncPayload(record.connectionMode, vaultSecret.accessToken, selectedOrg, ifModifiedSince, request.reportingPeriod)
        } catch (e: XeroRateLimitException) {
            val warningStr = "Xero API rate limit encountered (HTTP 429, Retry-After: ${e.retryAfterSeconds}s). Sync paused safely without modifying ledger actuals."
            // On a rate limit, only the status and a warning are saved. The checkpoint is not
            // advanced, so the next run fetches the same range again.
            record = record.copy(
                lastSyncStatus = "RATE_LIMITED",
                reconciliationWarnings = (record.reconciliationWarnings + warningStr).distinct(),
                updatedAt = Instant.now().toString()
            )
            saveConnectionRecord(tenantId, record)
            throw e
        } catch (e: XeroAuthExpiredException) {
            // An expired-token response triggers one refresh and one retry. A second failure from
            // the retry is not caught and ends the sync.
            refreshAccessToken(tenantId, accountId)
            record = loadConnectionRecord(tenantId)!!
            // After a successful refresh the record is connected with a token reference, and the
            // vault slot was just written.
            val retriedVaultSecret = tokenVault.readSecret(record.tokenSecretRef!!)!!
            gateway.fetchFinancialSyncPayload(record.connectionMode, retriedVaultSecret.accessToken, selectedOrg, ifModifiedSince, request.reportingPeriod)
        }

        // Warnings start with the gateway's partial failures, and those same warnings later set
        // the status to PARTIAL_FAILURE.
        val warnings = mutableListOf<String>()
        warnings.addAll(syncPayload.partialFailureWarnings)

        // Accounts without their own currency take the organisation's base currency.
        val accounts = parseChartOfAccounts(syncPayload.accountsJson, selectedOrg.baseCurrency)
        // If two accounts share a code, the later one in the list wins the lookup.
        val accountMapByCode = accounts.associateBy { it.accountCode }
        // The BANK accounts found here are what cash verification and the cash inference notice
        // depend on.
        val bankAccounts = accounts.filter { it.xeroType == "BANK" }

        // Parse Section 1: Trial Balance
        val tbResult = parseTrialBalanceReport(syncPayload.trialBalanceJson, accountMapByCode, selectedOrg.baseCurrency)
        // Balanced means debits are above zero and the rounded difference is at most 0.01. For
        // example, 1000.00 against 1000.01 passes, while an empty report with 0 against 0 fails.
        val tbBalanced = tbResult.totalDebits > 0.0 && round2(abs(tbResult.totalDebits - tbResult.totalCredits)) <= 0.01

        // Parse Section 2: Profit & Loss
        val plRows = parseProfitAndLossReport(syncPayload.profitAndLossJson, accountMapByCode, selectedOrg.baseCurrency)

        // Parse Section 3: Balance Sheet
        val bsRows = parseBalanceSheetReport(syncPayload.balanceSheetJson, accountMapByCode, selectedOrg.baseCurrency)

        // Parse Section 4: Bank Transactions
        val bankTxRows = parseBankTransactions(syncPayload.bankTransactionPagesJson, selectedOrg.baseCurrency)

        // Reconciliation checks
        val reconciliationChecks = mutableListOf<CalderXeroReconciliationCheckDto>()

        // Reconciliation Check 1: Trial Balance Debit/Credit Equilibrium
        val tbVariance = round2(abs(tbResult.totalDebits - tbResult.totalCredits))
        // The same value under a second name. Both names feed the check, the warning and the
        // overall reconciliation flags.
        val isTbBalanced = tbBalanced
        // The amounts use "%,.2f" with the JVM default locale, so grouping and decimal separators
        // follow that locale.
        val summaryTb = if (isTbBalanced) {
            "Trial Balance debits (${selectedOrg.baseCurrency} ${"%,.2f".format(tbResult.totalDebits)}) equal credits (${selectedOrg.baseCurrency} ${"%,.2f".format(tbResult.totalCredits)})."
        } else {
            "Trial Balance is out of balance by ${selectedOrg.baseCurrency} ${"%,.2f".format(tbVariance)}. Cash balance will not be inferred from unverified trial balance accounts."
        }
        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkKey = "TRIAL_BALANCE_EQUILIBRIUM",
                title = "Xero Trial Balance Debit/Credit Equilibrium",
                passed = isTbBalanced,
                expectedValue = round2(tbResult.totalDebits),
                actualValue = round2(tbResult.totalCredits),
                variance = tbVariance,
                summary = summaryTb
            )
        )

        // The warning text says cash inference is blocked; this is enforced because
        // isCashReconciled below requires isTbBalanced.
        if (!isTbBalanced) {
            warnings.add("Trial Balance debits and credits do not balance (variance ${selectedOrg.baseCurrency} ${"%,.2f".format(tbVariance)}). Cash balance inference from trial balance is blocked.")
        }

        // Reconciliation Check 2: Profit & Loss vs Derived Operating Result Reconciliation
        val allPeriods = plRows.map { it.period } + bsRows.map { it.period }
        // Periods are compared as strings, which orders "yyyy-MM" values correctly. With no P&L or
        // balance sheet rows, the requested period is used, and failing that a fixed default.
        val latestPeriod = allPeriods.maxOrNull() ?: request.reportingPeriod ?: "2026-10"
        // Only rows from the latest period take part in the P&L check.
        val plSectionRows = plRows.filter { it.period == latestPeriod }
        val totalRevReconciled = plSectionRows.filter { it.classification.startsWith("REVENUE_") }.sumOf { it.amount }
        val totalCogsReconciled = plSectionRows.filter { it.classification == "DIRECT_COST_COGS" }.sumOf { it.amount }
        val totalOpexReconciled = plSectionRows.filter { it.classification.startsWith("OPEX_") }.sumOf { it.amount }

        // For example, revenue 100000 less COGS 20000 less OpEx 50000 gives 30000.
        val calculatedNetProfitOperating = round2(totalRevReconciled - totalCogsReconciled - totalOpexReconciled)
        // When the trial balance reported no net profit for this period, the calculated value
        // stands in for it, so the variance is 0 and the check passes.
        val reportedNetProfitOperating = round2(tbResult.reportedNetProfitByPeriod[latestPeriod] ?: calculatedNetProfitOperating)
        val plVariance = round2(abs(calculatedNetProfitOperating - reportedNetProfitOperating))
        // The tolerance is one unit of currency. For example, calculated 30000 against reported
        // 30000.80 passes, while 30002 fails.
        val isPlReconciled = plVariance <= 1.0

        // expectedValue holds the reported figure and actualValue holds the calculated one.
        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkKey = "PROFIT_AND_LOSS_RECONCILIATION",
                title = "Profit & Loss Operating Result Reconciliation ($latestPeriod)",
                passed = isPlReconciled,
                expectedValue = reportedNetProfitOperating,
                actualValue = calculatedNetProfitOperating,
                variance = plVariance,
                summary = "Period $latestPeriod Revenue (${selectedOrg.baseCurrency} ${"%,.0f".format(totalRevReconciled)}) less COGS (${selectedOrg.baseCurrency} ${"%,.0f".format(totalCogsReconciled)}) and OpEx (${selectedOrg.baseCurrency} ${"%,.0f".format(totalOpexReconciled)}) reconciles to net operating result ${selectedOrg.baseCurrency} ${"%,.0f".format(calculatedNetProfitOperating)}."
            )
        )

        // Reconciliation Check 3: Balance Sheet CASH_BALANCE vs bank transaction cash movements
        val bsCashBalanceLatest = round2(bsRows
            .filter { it.period == latestPeriod && it.classification == "CASH_BALANCE" }
            .sumOf { it.amount })

        // Only the latest period's bank transactions count as movements into the closing balance.
        val bankTxLatest = bankTxRows.filter { it.period == latestPeriod }
        val inflows = round2(bankTxLatest.filter { it.classification == "CASH_INFLOW" }.sumOf { it.amount })
        val outflows = round2(bankTxLatest.filter { it.classification == "CASH_OUTFLOW" }.sumOf { it.amount })
        // The prior period is the second-to-last distinct P&L period, not a balance sheet period.
        // With a single P&L period it is null.
        val priorPeriod = plRows.map { it.period }.distinct().sorted().dropLast(1).lastOrNull()
        // If the prior period has no CASH_BALANCE rows, opening cash sums to 0.
        val priorCash = if (priorPeriod != null) {
            round2(bsRows
                .filter { it.period == priorPeriod && it.classification == "CASH_BALANCE" }
                .sumOf { it.amount })
        } else {
            // With no prior period, opening cash is worked back from the closing balance, so
            // expected equals closing and the variance is 0. For example, closing 50000 with
            // inflows 10000 and outflows 4000 gives opening 44000.
            round2(bsCashBalanceLatest - (inflows - outflows))
        }
        // For example, prior 40000 plus 12000 less 5000 expects 47000. A closing balance of 47500
        // then gives variance 500, which fails the tolerance of 1.0.
        val expectedBsCash = round2(priorCash + inflows - outflows)
        val cashVariance = round2(abs(bsCashBalanceLatest - expectedBsCash))

        // Cash counts as verified only with BANK accounts, a latest balance sheet cash row and fetched bank transactions
        val isCashVerified = bankAccounts.isNotEmpty() && bsCashBalanceLatest.let { bsRows.any { d -> d.period == latestPeriod && d.classification == "CASH_BALANCE" } } && syncPayload.bankTransactionsSucceeded
        // Cash counts as reconciled only when the trial balance is balanced too, so an unbalanced
        // trial balance always fails this check.
        val isCashReconciled = isTbBalanced && isCashVerified && cashVariance <= 1.0

        val summaryCash = if (isCashReconciled) {
            "Verified ${bankAccounts.size} Xero BANK account(s): Opening cash (${selectedOrg.baseCurrency} ${"%,.0f".format(priorCash)}) + inflows (${selectedOrg.baseCurrency} ${"%,.0f".format(inflows)}) - outflows (${selectedOrg.baseCurrency} ${"%,.0f".format(outflows)}) reconciles to closing bank balance ${selectedOrg.baseCurrency} ${"%,.0f".format(bsCashBalanceLatest)}."
        } else {
            "Bank cash movements could not be fully reconciled against a verified Xero BANK account (variance ${selectedOrg.baseCurrency} ${"%,.2f".format(cashVariance)}). CALDER will not fabricate a closing cash balance."
        }
        reconciliationChecks.add(
            CalderXeroReconciliationCheckDto(
                checkKey = "BANK_CASH_MOVEMENT_RECONCILIATION",
                title = "Bank Account & Cash Movement Reconciliation ($latestPeriod)",
                passed = isCashReconciled,
                expectedValue = expectedBsCash,
                actualValue = bsCashBalanceLatest,
                variance = cashVariance,
                summary = summaryCash
            )
        )

        // The warning is given for any unreconciled cash, including cases where bank transactions
        // simply could not be fetched.
        if (!isCashReconciled) {
            warnings.add("Bank cash reconciliation warning: Closing cash balance is not updated from unverified accounts; CALDER did not fabricate a cash balance.")
        }

        // Step 1: Filter duplicates and overlaps
        val extractedSyncRows = mutableListOf<CalderPreviewRowDto>()
        // Every P&L and bank transaction row goes forward. Balance sheet CASH_BALANCE rows are
        // kept only when cash reconciled, so an unverified closing balance is never imported.
        extractedSyncRows.addAll(plRows)
        extractedSyncRows.addAll(bsRows.filter { if (it.classification == "CASH_BALANCE" && !isCashReconciled) false else true })
        extractedSyncRows.addAll(bankTxRows)

        // Active imported rows from every source decide what counts as already present.
        val existingImportedRows = commercialEngine.listActiveImportedRows(tenantId)
        val existingFingerprintSet = existingImportedRows.map { it.rowFingerprint }.toSet()
        // Only String values are collected; rows whose source id is missing or not a string add
        // nothing.
        val existingXeroRecordIdsSet = existingImportedRows.mapNotNull { it.rawSourceValues["sourceRecordId"] as? String }.toSet()

        // Rows with no xeroOrganisationId came from CSV imports, since rows imported here always
        // receive one. Their key combines period, code, classification and absolute amount.
        val existingCsvFingerprints = existingImportedRows.filter { it.rawSourceValues["xeroOrganisationId"] == null }.map { csvSemanticKey(it.period, it.accountCode, it.classification, it.amount) }.toSet()

        // Strengthen CSV overlap deduplication using a period + accountCode + classification uniqueness key.
        // This catches cases where the CSV has a different description/line item but covers the exact
        // same financial bucket, preventing balance double-counting.
        // Exclude cash-flow rows to avoid false-positive collisions with independently-imported Xero bank transactions.
        val existingPeriodAccountKeys = existingImportedRows
            .filter { it.rawSourceValues["xeroOrganisationId"] == null && it.accountCode.isNotBlank() }
            .map { "${it.period}|${it.accountCode.uppercase()}|${it.classification.uppercase()}" }
            .toSet()

        // Each extracted row lands in exactly one bucket: repeat sync, CSV overlap, or import.
        val rowsToImport = mutableListOf<CalderPreviewRowDto>()
        var deduplicatedXeroCount = 0
        var csvOverlapSkippedCount = 0

        for (incomingRow in extractedSyncRows) {
            // A row with no source id gets an empty string. That disables the source-id test, but
            // the index lookup below still tries the empty key.
            val sourceRecordId = incomingRow.rawSourceValues["sourceRecordId"] as? String ?: ""
            val incomingSemanticKey = csvSemanticKey(incomingRow.period, incomingRow.accountCode, incomingRow.classification, incomingRow.amount)
            // Check period+account+classification overlap for non-cash-flow rows only
            val incomingPeriodAccountKey = "${incomingRow.period}|${incomingRow.accountCode.uppercase()}|${incomingRow.classification.uppercase()}"

            // A row counts as a repeat if its fingerprint is stored, if its source id is stored,
            // or if the record's index maps its source id to this same fingerprint.
            val isXeroRepeatSync = existingFingerprintSet.contains(incomingRow.rowFingerprint) ||
                                   (sourceRecordId.isNotEmpty() && existingXeroRecordIdsSet.contains(sourceRecordId)) ||
                                   record.syncedRecordIndex[sourceRecordId] == incomingRow.rowFingerprint

            // Overlap is tested only for rows that are not repeats, so a Xero row seen before is
            // counted as a repeat even when a CSV row also covers it.
            val isCsvOverwriteOverlap = !isXeroRepeatSync && (
                existingCsvFingerprints.contains(incomingSemanticKey) ||
                // Period + account code + classification overlap: skip the Xero row (it's a duplicate
                // of a CSV row covering the same financial bucket), not the CSV row.
                // Guard: only apply to non-cash-flow rows to avoid collisions with Xero bank transaction rows.
                (incomingRow.accountCode.isNotBlank()
                    && !incomingRow.classification.startsWith("CASH_INFLOW")
                    && !incomingRow.classification.startsWith("CASH_OUTFLOW")
                    && existingPeriodAccountKeys.contains(incomingPeriodAccountKey))
            )

            if (isXeroRepeatSync) {
                deduplicatedXeroCount++
            } else if (isCsvOverwriteOverlap) {
                csvOverlapSkippedCount++
            } else {
                // Imported rows are renumbered from 1 in import order, so the parsers' own row
                // numbers are discarded.
                val importedId = rowsToImport.size + 1
                rowsToImport.add(
                    incomingRow.copy(
                        rowNumber = importedId,
                        rawSourceValues = incomingRow.rawSourceValues + mapOf(
                            "xeroOrganisationId" to selectedOrg.xeroTenantId,
                            "xeroOrganisationName" to selectedOrg.name,
                            "importedAt" to newSyncCheckpoint,
                            "syncCheckpoint" to newSyncCheckpoint
                        )
                    )
                )
            }
        }

        // The warning counts skipped Xero rows; the CSV rows themselves stay as they are.
        if (csvOverlapSkippedCount > 0) {
            warnings.add("CSV overlap protection: Skipped $csvOverlapSkippedCount Xero record(s) already present from prior CSV imports to prevent double-counting.")
        }
        // This note appears only when every extracted row was a repeat and none was imported.
        if (deduplicatedXeroCount > 0 && rowsToImport.isEmpty()) {
            warnings.add("Incremental sync verified $deduplicatedXeroCount existing Xero record(s) with 0 duplicate insertions.")
        }

        // Covered periods include rows that were skipped as duplicates or overlaps.
        val periodsCovered = (extractedSyncRows.map { it.period }).distinct().sorted()

        var committedImportId: String? = null
        // With nothing to import, no batch is committed and importBatchId stays null, while the
        // record is still updated.
        if (rowsToImport.isNotEmpty()) {
            // Commit the new rows through the commercial engine together with the trial balance reconciliation
            val tbReconDto = CalderTrialBalanceReconciliationDto(
                totalDebits = round2(tbResult.totalDebits),
                totalCredits = round2(tbResult.totalCredits),
                variance = tbVariance,
                reconciled = tbBalanced,
                cashAccountsIdentified = bankAccounts.map { "${it.accountCode} ${it.name}" },
                canInferCashBalance = isCashReconciled,
                cashInferenceNotice = if (isCashReconciled) "Reconciled Xero BANK accounts (${bankAccounts.joinToString { "${it.accountCode} ${it.name}" }}) against Balance Sheet and Bank Transactions." else "Cash balance not inferred from unverified trial balance accounts."
            )
            // The engine receives only the new rows, together with the trial balance result. Its
            // import id links the history entry to the batch.
            val committedHistory = commercialEngine.commitSyncedXeroBatch(tenantId, accountId, selectedOrg, newSyncCheckpoint, rowsToImport, tbReconDto)
            committedImportId = committedHistory.importId
        }

        // The index records every extracted row that has a source id, including skipped ones, and
        // the latest fingerprint replaces an older one for the same id.
        val syncedIndexUpdated = record.syncedRecordIndex.toMutableMap()
        extractedSyncRows.forEach {
            val rid = it.rawSourceValues["sourceRecordId"] as? String
            if (!rid.isNullOrBlank()) {
                syncedIndexUpdated[rid] = it.rowFingerprint
            }
        }

        // totalFetchedRecords adds the five counts. The trial balance count is detail lines, not
        // the two totals.
        val syncCounts = CalderXeroSyncCountsDto(
            chartOfAccountsCount = accounts.size,
            trialBalanceRowCount = tbResult.rowCount,
            profitAndLossRowCount = plRows.size,
            balanceSheetRowCount = bsRows.size,
            bankTransactionCount = bankTxRows.size,
            cashAccountCount = bankAccounts.size,
            totalFetchedRecords = accounts.size + tbResult.rowCount + plRows.size + bsRows.size + bankTxRows.size,
            importedRecords = rowsToImport.size,
            deduplicatedRecords = deduplicatedXeroCount,
            csvOverlapSkippedRecords = csvOverlapSkippedCount,
            pagesFetched = syncPayload.pagesFetched
        )

        val syncFinishedAt = Instant.now().toString()
        val reconciledOverall = isTbBalanced && isPlReconciled && (isCashReconciled || !syncPayload.bankTransactionsSucceeded)

        // Any partial-failure warning from the gateway marks the sync PARTIAL_FAILURE, even when
        // rows were imported and reconciliation passed.
        val syncStatus = if (syncPayload.partialFailureWarnings.isNotEmpty()) "PARTIAL_FAILURE" else "SUCCEEDED"
        
        // Compute material changes from the active imported rows
        val materialChanges = computeMaterialChangesFromSyncedRows(
            commercialEngine.listActiveImportedRows(tenantId),
            selectedOrg.baseCurrency,
            targetRunwayMonths = 18
        )

        // importedPeriod reads "first to last (latest: last)" when two or more periods are
        // covered. Otherwise it is the single period, or the latest period when no rows were
        // extracted.
        val resultEntry = CalderXeroSyncHistoryEntryDto(
            syncId = syncId,
            xeroTenantId = selectedOrg.xeroTenantId,
            xeroOrganisationName = selectedOrg.name,
            status = syncStatus,
            syncMode = if (ifModifiedSince != null) "INCREMENTAL" else "INITIAL_FULL",
            startedAt = syncStartedAt,
            completedAt = syncFinishedAt,
            importedPeriod = if (periodsCovered.size >= 2) "${periodsCovered.first()} to ${periodsCovered.last()} (latest: ${periodsCovered.last()})" else periodsCovered.firstOrNull() ?: latestPeriod,
            periodsCovered = periodsCovered,
            syncCheckpoint = newSyncCheckpoint,
            recordCounts = syncCounts,
            reconciliationPassed = isTbBalanced && isPlReconciled && isCashReconciled,
            reconciliationWarnings = warnings.distinct(),
            importBatchId = committedImportId
        )

        // Counted after the commit, so the figure includes this run's rows and every earlier Xero
        // row for the same organisation.
        val totalUniqueRowsStored = commercialEngine.listActiveImportedRows(tenantId).count { it.rawSourceValues["xeroOrganisationId"] == selectedOrg.xeroTenantId }

        // The copy starts from the record as possibly reloaded after a refresh. History is kept
        // newest first and capped at 20 entries, and the next scheduled run is set from now only
        // when automatic sync is enabled.
        val finalRecord = record.copy(
            status = "CONNECTED",
            connected = true,
            selectedOrganisationId = selectedOrg.xeroTenantId,
            lastSyncedAt = syncFinishedAt,
            lastSyncStatus = syncStatus,
            importedPeriod = resultEntry.importedPeriod,
            periodsCovered = resultEntry.periodsCovered,
            syncedRecordCount = totalUniqueRowsStored,
            latestSyncCounts = syncCounts,
            syncCheckpoint = newSyncCheckpoint,
            reconciliationPassed = isTbBalanced && isPlReconciled && isCashReconciled,
            cashVerifiedFromXero = isCashReconciled,
            reconciliationChecks = reconciliationChecks,
            reconciliationWarnings = warnings.distinct(),
            materialChanges = materialChanges,
            chartOfAccounts = accounts,
            syncHistory = (listOf(resultEntry) + record.syncHistory).take(20),
            syncedRecordIndex = syncedIndexUpdated,
            nextScheduledSyncAt = if (record.autoSyncEnabled) Instant.now().plus(Duration.ofMinutes(record.autoSyncIntervalMinutes.toLong())).toString() else null,
            updatedAt = syncFinishedAt
        )

        // The checkpoint and synced index are saved only here, at the very end, so a failure
        // earlier in the sync leaves the previous checkpoint in place.
        saveConnectionRecord(tenantId, finalRecord)
        // The free-text accountId and the generated ids go into the payload unescaped.
        commercialRepo.insertCommercialAudit(tenantId, "CALDER_XERO_SYNC_COMPLETED", "CALDER_XERO_CONNECTION", syncId, """{"syncId":"$syncId","xeroTenantId":"${selectedOrg.xeroTenantId}","status":"$syncStatus","importedRecords":${syncCounts.importedRecords},"deduplicatedRecords":${syncCounts.deduplicatedRecords},"csvOverlapSkipped":${syncCounts.csvOverlapSkippedRecords},"reconciled":${finalRecord.reconciliationPassed},"accountId":"$accountId"}""")

        return toConnectionStateDto(finalRecord, clientIdProvider().isNotBlank())
    }

    // Unparseable JSON or a missing "Accounts" array yields an empty list instead of an error. An
    // element that is not an object still throws from jsonObject.
    private fun parseChartOfAccounts(
        accountsJson: String,
        defaultCurrency: String
    ): List<CalderXeroAccountDto> {
        val rootObj = runCatching { json.parseToJsonElement(accountsJson).jsonObject }.getOrNull()
            ?: return emptyList()

        val accountsArray = rootObj["Accounts"]?.jsonArray ?: return emptyList()
        val result = mutableListOf<CalderXeroAccountDto>()

        for (el in accountsArray) {
            val obj = el.jsonObject
            val code = obj["Code"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val name = obj["Name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // Entries with neither a code nor a name are skipped; an entry with only one of them
            // is kept.
            if (code.isEmpty() && name.isEmpty()) continue

            val accountId = obj["AccountID"]?.jsonPrimitive?.contentOrNull ?: "xero-acct-$code"
            // A missing type counts as EXPENSE, which also drives the classification below.
            val xeroType = obj["Type"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "EXPENSE"
            // When Class is absent, it is inferred from the type. For example, DIRECTCOSTS gives
            // EXPENSE.
            val xeroClass = obj["Class"]?.jsonPrimitive?.contentOrNull?.uppercase()
                ?: inferClassFromType(xeroType)
            val ccy = obj["CurrencyCode"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: defaultCurrency
            val status = obj["Status"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "ACTIVE"
            // Mask the bank account number, keeping only its last 4 characters
            val rawBankNum = obj["BankAccountNumber"]?.jsonPrimitive?.contentOrNull
            // For example, "ABCDEFGH" becomes "****EFGH". Values of 4 characters or fewer are kept
            // as they are.
            val bankNum = rawBankNum?.let { if (it.length > 4) "****${it.takeLast(4)}" else it }
            // A missing update time is reported as the time of this parse.
            val updatedUtc = obj["UpdatedDateUTC"]?.jsonPrimitive?.contentOrNull
                ?: Instant.now().toString()

            result += CalderXeroAccountDto(
                accountId = accountId,
                accountCode = code.ifEmpty { accountId.take(6) },
                name = name,
                xeroType = xeroType,
                xeroClass = xeroClass,
                calderClassification = mapXeroAccountToCalderClassification(code, name, xeroType, xeroClass),
                currencyCode = ccy,
                status = status,
                bankAccountNumberMasked = bankNum,
                updatedDateUtc = updatedUtc
            )
        }
        return result
    }

    /**
     * Parses a Xero TrialBalance report JSON into debit/credit totals and a line count.
     */
    private fun parseTrialBalanceReport(
        tbJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): ParsedTrialBalance {
        // Every failure path returns zero totals, and zero debits make tbBalanced false in
        // syncNow.
        val rootObj = runCatching { json.parseToJsonElement(tbJson).jsonObject }.getOrNull()
            ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())

        val reportsArr = rootObj["Reports"]?.jsonArray ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())
        // Only the first report in the array is read.
        val report = reportsArr.firstOrNull()?.jsonObject ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())
        val rows = report["Rows"]?.jsonArray ?: return ParsedTrialBalance(0.0, 0.0, 0, emptyMap())

        var totalDebits = 0.0
        var totalCredits = 0.0
        var lineCount = 0
        val netProfitByPeriod = mutableMapOf<String, Double>()
        // The report date names the month whose Revenue and Expenses lines give the reported net
        // profit, e.g. "31 October 2026" gives 2026-10; without a readable date none is reported.
        val reportPeriod = runCatching {
            // The date is cut to its first 7 characters, which gives the yyyy-MM form of an ISO
            // LocalDate.
            LocalDate.parse(report["ReportDate"]?.jsonPrimitive?.contentOrNull, DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)).toString().take(7)
        }.getOrNull()

        // Walks rows depth-first. section is the title of the nearest enclosing Section row, or
        // null at the top level.
        fun inspectRow(rowObj: JsonObject, section: String?) {
            val rowType = (rowObj["RowType"] as? JsonPrimitive)?.contentOrNull
            if (rowType == "SummaryRow") {
                val cells = rowObj["Cells"] as? JsonArray ?: return
                // Heuristic: the row whose label (cell 0) starts with "Total" gives us grand totals
                val label = (cells.getOrNull(0)?.jsonObject?.get("Value") as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Each summary row whose label starts with Total, Net or Gross replaces the
                // totals, so the last such row in document order wins. For example, a later "Net"
                // row overrides an earlier "Total" row.
                if (label.startsWith("Total") || label.startsWith("Net") || label.startsWith("Gross")) {
                    // Cells are read by position: cell 1 as debit, cell 2 as credit. A missing or
                    // non-numeric cell counts as 0.0.
                    val dr = cells.getOrNull(1)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val cr = cells.getOrNull(2)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    totalDebits = dr
                    totalCredits = cr
                }
            } else if (rowType == "Row") {
                // Only rows that carry a Cells array are counted, at any depth.
                val cells = rowObj["Cells"] as? JsonArray ?: return
                // Detailed account line: cells[1]=debit, cells[2]=credit
                lineCount++
                // Revenue and expense lines add credit less debit to the period's net profit.
                if (reportPeriod != null && (section == "Revenue" || section == "Expenses")) {
                    val dr = cells.getOrNull(1)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val cr = cells.getOrNull(2)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    // For example, a Revenue line with credit 12000 adds 12000, and an Expenses
                    // line with debit 4000 subtracts 4000, leaving 8000 for the report's month.
                    netProfitByPeriod[reportPeriod] = (netProfitByPeriod[reportPeriod] ?: 0.0) + cr - dr
                }
            } else if (rowType == "Section") {
                // Recurse into section rows, passing on the section title
                (rowObj["Rows"] as? JsonArray)?.forEach { inspectRow(it.jsonObject, (rowObj["Title"] as? JsonPrimitive)?.contentOrNull) }
            }
        }

        rows.forEach { inspectRow(it.jsonObject, null) }

        // If no totals were found, sum up the detail lines
        if (totalDebits == 0.0 && totalCredits == 0.0) {
            fun sumDetailRows(rowObj: JsonObject) {
                val rowType = (rowObj["RowType"] as? JsonPrimitive)?.contentOrNull
                if (rowType == "Row") {
                    val cells = rowObj["Cells"] as? JsonArray ?: return
                    // Every detail line at any depth adds its debit and credit cells, whatever its
                    // section.
                    totalDebits += cells.getOrNull(1)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                    totalCredits += cells.getOrNull(2)?.jsonObject?.get("Value")?.jsonPrimitive?.doubleOrNull ?: 0.0
                } else if (rowType == "Section") {
                    (rowObj["Rows"] as? JsonArray)?.forEach { sumDetailRows(it.jsonObject) }
                }
            }
            rows.forEach { sumDetailRows(it.jsonObject) }
        }

        // Totals are rounded to cents. The net profit map has at most one entry, keyed by the
        // report's month.
        return ParsedTrialBalance(
            round2(totalDebits),
            round2(totalCredits),
            lineCount,
            netProfitByPeriod
        )
    }

    /**
     * Maps the PeriodEntries of a Xero ProfitAndLoss payload to a list of [CalderPreviewRowDto].
     * Entries without a period or a numeric amount, or with an amount below half a cent, are skipped.
     */
    private fun parseProfitAndLossReport(
        plJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        val rootObj = runCatching { json.parseToJsonElement(plJson).jsonObject }.getOrNull()
            ?: return emptyList()

        val entries = rootObj["PeriodEntries"]?.jsonArray ?: return emptyList()
        val rows = mutableListOf<CalderPreviewRowDto>()

        for (entryElem in entries) {
            val obj = entryElem.jsonObject
            val period = obj["Period"]?.jsonPrimitive?.contentOrNull?.trim() ?: continue
            val accountCode = obj["AccountCode"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val accountName = obj["AccountName"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val plClass = obj["Section"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val amount = obj["Amount"]?.jsonPrimitive?.doubleOrNull ?: continue
            // For example, 0.004 is dropped, while 0.005 is kept and rounds to 0.01.
            if (Math.abs(amount) < 0.005) continue

            // Without a RecordID, the id combines period and code, so two such entries for the
            // same account and period share one id.
            val sourceRecordId = obj["RecordID"]?.jsonPrimitive?.contentOrNull ?: "xero-pl:$period:$accountCode"
            val acct = accountMapByCode[accountCode]
            val ccy = acct?.currencyCode ?: defaultCurrency
            // For an unknown code, the entry's Section text serves as both type and class for the
            // mapping.
            val cls = acct?.calderClassification ?: mapXeroAccountToCalderClassification(accountCode, accountName, plClass, plClass)
            // The sign is dropped: the classification carries the direction, so -1500 and 1500
            // produce the same amount.
            val absAmt = Math.abs(amount)
            // Fingerprint: stable key that survives re-import
            val fp = sha256Hex("xero-pl|$period|$accountCode|$cls|${"%.2f".format(absAmt)}|$ccy")
            // Rows are built by position, and each rawDate is the period with "-28" appended.
            rows += CalderPreviewRowDto(
                rows.size + 1,
                period,
                period + "-28",
                accountCode,
                accountName,
                "Xero P&L ($plClass): $accountName [$accountCode]",
                cls,
                ccy,
                "%.2f".format(absAmt),
                round2(Math.abs(amount)),
                rowFingerprint = fp,
                rawSourceValues = mapOf(
                    "sourceEndpoint" to "/api.xro/2.0/Reports/ProfitAndLoss",
                    "sourceRecordId" to sourceRecordId,
                    "reportingPeriod" to period,
                    "accountCode" to accountCode,
                    "accountName" to accountName,
                    "currency" to ccy,
                    "originalClassification" to (acct?.xeroType ?: plClass)
                )
            )
        }

        return rows
    }

    // Parses Balance Sheet report entries into preview rows, skipping equity and other accounts
    private fun parseBalanceSheetReport(
        bsJson: String,
        accountMapByCode: Map<String, CalderXeroAccountDto>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        // Unparseable JSON or a missing "BalanceEntries" array yields an empty list.
        val rootObj = runCatching { json.parseToJsonElement(bsJson).jsonObject }.getOrNull() ?: return emptyList()
        val entries = rootObj["BalanceEntries"]?.jsonArray ?: return emptyList()
        val results = mutableListOf<CalderPreviewRowDto>()

        entries.forEach { item ->
            val obj = item.jsonObject
            val period = obj["Period"]?.jsonPrimitive?.contentOrNull?.trim() ?: return@forEach
            val code = obj["AccountCode"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            val acctName = obj["AccountName"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            val bsAcctType = obj["AccountType"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: ""
            // Entries without a period or a numeric balance are skipped.
            val balance = obj["Balance"]?.jsonPrimitive?.doubleOrNull ?: return@forEach
            // Without a RecordID, the id combines period and code.
            val rid = obj["RecordID"]?.jsonPrimitive?.contentOrNull ?: "xero-bs:$period:$code"

            val mapped = accountMapByCode[code]
            val ccy = mapped?.currencyCode ?: defaultCurrency

            // Classify by account type, account name or well-known account code
            val classification = when {
                // The tests run in order and the first match wins: a BANK type from the entry or
                // from the chart makes the row cash, whatever its name.
                bsAcctType == "BANK" || mapped?.xeroType == "BANK" -> "CASH_BALANCE"
                // Receivable is tested before payable, so a name containing both words becomes an
                // asset.
                acctName.contains("Receivable", ignoreCase = true) || code == "610" -> "WORKING_CAPITAL_ASSET"
                acctName.contains("Payable", ignoreCase = true) || code == "800" -> "WORKING_CAPITAL_LIABILITY"
                else -> mapped?.calderClassification ?: "EQUITY_OR_OTHER"
            }

            // Equity and other accounts produce no row
            if (classification == "EQUITY_OR_OTHER") return@forEach

            // The absolute balance is used, so a negative balance becomes positive and the
            // classification decides its meaning.
            val amountStr = "%.2f".format(abs(balance))
            val fp = sha256Hex("xero-bs|$period|$code|$classification|$amountStr|$ccy")

            results.add(
                CalderPreviewRowDto(
                    rowNumber = results.size + 1,
                    period = period,
                    rawDate = "$period-28",
                    accountCode = code,
                    accountName = acctName,
                    description = "Xero Balance Sheet ($bsAcctType): $acctName [$code]",
                    classification = classification,
                    currency = ccy,
                    rawAmount = amountStr,
                    amount = round2(abs(balance)),
                    runningBalance = if (classification == "CASH_BALANCE") round2(abs(balance)) else null,
                    rowFingerprint = fp,
                    rawSourceValues = mapOf(
                        "sourceEndpoint" to "/api.xro/2.0/Reports/BalanceSheet",
                        "sourceRecordId" to rid,
                        "reportingPeriod" to period,
                        "accountCode" to code,
                        "accountName" to acctName,
                        "currency" to ccy,
                        "originalClassification" to (mapped?.xeroType ?: bsAcctType)
                    )
                )
            )
        }

        return results
    }

    // Parses Bank Transaction pages into cash inflow and outflow preview rows
    private fun parseBankTransactions(
        bankTxPages: List<String>,
        defaultCurrency: String
    ): List<CalderPreviewRowDto> {
        // Pages are read in order, and each row's number counts across all pages.
        val results = mutableListOf<CalderPreviewRowDto>()

        // A page that fails to parse is skipped and does not stop the others.
        bankTxPages.forEach { pageJson ->
            val rootObj = runCatching { json.parseToJsonElement(pageJson).jsonObject }.getOrNull() ?: return@forEach
            // Inside this inner lambda, return@forEach leaves only the inner forEach, so it skips
            // one transaction rather than the rest of the page.
            rootObj["BankTransactions"]?.jsonArray?.forEach { txElement ->
                val obj = txElement.jsonObject
                // A transaction without an id is dropped, because that id is its dedup key.
                val txId = obj["BankTransactionID"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                val txType = obj["Type"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "SPEND"
                val status = obj["Status"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "AUTHORISED"

                // Skip deleted or voided transactions
                if (status == "DELETED" || status == "VOIDED") return@forEach

                // The first 10 characters are taken as a yyyy-MM-dd date and the first 7 as its
                // period. A missing date falls back to a fixed default.
                val date = obj["DateString"]?.jsonPrimitive?.contentOrNull?.take(10) ?: "2026-10-15"
                val period = date.take(7)
                val totalNumeric = obj["Total"]?.jsonPrimitive?.doubleOrNull ?: return@forEach
                val ccy = obj["CurrencyCode"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: defaultCurrency
                // A transaction without a bank account object gets a fixed default code and name.
                val acctCode = obj["BankAccount"]?.jsonObject?.get("Code")?.let { it.jsonPrimitive.contentOrNull } ?: "090"
                val acctName = obj["BankAccount"]?.jsonObject?.get("Name")?.let { it.jsonPrimitive.contentOrNull } ?: "Business Bank Account"
                val description = obj["Contact"]?.jsonObject?.get("Name")?.let { it.jsonPrimitive.contentOrNull } ?: "Counterparty"
                val reference = obj["Reference"]?.jsonPrimitive?.contentOrNull ?: txId

                // RECEIVE types are cash inflows; all other types are cash outflows
                val isReceive = txType.startsWith("RECEIVE")
                val classification = if (isReceive) "CASH_INFLOW" else "CASH_OUTFLOW"

                val amountStr = "%.2f".format(abs(totalNumeric))
                // Including the transaction id keeps two transactions with equal amounts in the
                // same period apart.
                val fp = sha256Hex("xero-btx|$txId|$period|$classification|$amountStr|$ccy")

                results.add(
                    CalderPreviewRowDto(
                        rowNumber = results.size + 1,
                        period = period,
                        rawDate = date,
                        accountCode = acctCode,
                        accountName = acctName,
                        description = "Xero Bank Transaction ($txType - $description): $reference",
                        classification = classification,
                        currency = ccy,
                        rawAmount = amountStr,
                        amount = round2(abs(totalNumeric)),
                        rowFingerprint = fp,
                        rawSourceValues = mapOf(
                            "sourceEndpoint" to "/api.xro/2.0/BankTransactions",
                            "sourceRecordId" to txId,
                            "reportingPeriod" to period,
                            "accountCode" to acctCode,
                            "accountName" to acctName,
                            "currency" to ccy,
                            "originalClassification" to "BANK_TRANSACTION_$txType"
                        )
                    )
                )
            }
        }

        return results
    }

    // Compares the two latest periods found across all active imported rows, CSV rows included,
    // and returns five changes: revenue, gross margin, operating expenses, closing cash and
    // runway.
    private fun computeMaterialChangesFromSyncedRows(
        allRows: List<CalderPreviewRowDto>,
        currency: String,
        targetRunwayMonths: Int
    ): List<CalderXeroMaterialChangeDto> {
        // Compares the two most recent periods present in the synced rows
        val periods = allRows.map { it.period }.distinct().sorted()
        // With fewer than two periods there is nothing to compare, so the result is empty.
        if (periods.size < 2) return emptyList()
        val priorPeriod = periods[periods.size - 2]
        val currentPeriod = periods.last()
        val priorRows = allRows.filter { it.period == priorPeriod }
        val currentRows = allRows.filter { it.period == currentPeriod }

        fun sumAmounts(rows: List<CalderPreviewRowDto>, classificationPredicate: (String) -> Boolean): Double {
            // Absolute amounts are summed, whatever sign a row holds.
            return rows.filter { classificationPredicate(it.classification) }.sumOf { abs(it.amount) }
        }

        val priorRev = sumAmounts(priorRows) { it.startsWith("REVENUE_") }
        val currRev = sumAmounts(currentRows) { it.startsWith("REVENUE_") }
        val priorCogs = sumAmounts(priorRows) { it == "DIRECT_COST_COGS" }
        val currCogs = sumAmounts(currentRows) { it == "DIRECT_COST_COGS" }
        // For example, revenue 100000 with COGS 25000 gives 75.0. With no revenue the margin is
        // reported as 0.0.
        val priorGmPct = if (priorRev > 0.0) round2(((priorRev - priorCogs) / priorRev) * 100.0) else 0.0
        val currGmPct = if (currRev > 0.0) round2(((currRev - currCogs) / currRev) * 100.0) else 0.0
        val priorOpex = sumAmounts(priorRows) { it.startsWith("OPEX_") }
        val currOpex = sumAmounts(currentRows) { it.startsWith("OPEX_") }
        val priorPayroll = sumAmounts(priorRows) { it == "OPEX_PAYROLL" }
        val currPayroll = sumAmounts(currentRows) { it == "OPEX_PAYROLL" }
        val priorCloud = sumAmounts(priorRows) { it == "OPEX_CLOUD_SOFTWARE" }
        val currCloud = sumAmounts(currentRows) { it == "OPEX_CLOUD_SOFTWARE" }
        val priorSm = sumAmounts(priorRows) { it == "OPEX_SALES_MARKETING" }
        val currSm = sumAmounts(currentRows) { it == "OPEX_SALES_MARKETING" }

        // The last CASH_BALANCE row in list order is taken, not a sum. A period without one
        // reports cash 0.
        val priorCash = priorRows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount ?: 0.0
        val currCash = currentRows.lastOrNull { it.classification == "CASH_BALANCE" }?.amount ?: 0.0

        // Burn never goes below zero. For example, COGS 20000 plus OpEx 60000 less revenue 50000
        // gives 30000.
        val priorBurn = round2(maxOf(0.0, priorCogs + priorOpex - priorRev))
        val currBurn = round2(maxOf(0.0, currCogs + currOpex - currRev))
        // Without a burn or positive cash the runway is reported as 24 months
        val priorRunway = if (priorBurn > 0.0 && priorCash > 0.0) round2(priorCash / priorBurn) else 24.0
        val currRunway = if (currBurn > 0.0 && currCash > 0.0) round2(currCash / currBurn) else 24.0

        val payrollDelta = round2(currPayroll - priorPayroll)
        val cloudDelta = round2(currCloud - priorCloud)
        val smDelta = round2(currSm - priorSm)
        // Only drivers that changed are listed, each with a sign and whole-unit amount. An empty
        // result leaves the parentheses out of the OpEx explanation.
        val opexDriverNotes = listOfNotNull(
            if (abs(payrollDelta) > 0.0) "Payroll ${if (payrollDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", payrollDelta)}" else null,
            if (abs(cloudDelta) > 0.0) "Cloud/Software ${if (cloudDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", cloudDelta)}" else null,
            if (abs(smDelta) > 0.0) "Sales & Marketing ${if (smDelta >= 0.0) "+" else ""}$currency ${String.format("%,.0f", smDelta)}" else null
        ).joinToString(", ")

        // Gross margin and runway are marked as percentage metrics, so their deltaPct is the plain
        // difference rather than a relative change.
        return listOf(
            buildMaterialChange(priorPeriod, currentPeriod, "TOTAL_REVENUE", "Monthly Total Revenue", priorRev, currRev, "Revenue moved from $currency ${String.format("%,.0f", priorRev)} in $priorPeriod to $currency ${String.format("%,.0f", currRev)} in $currentPeriod."),
            buildMaterialChange(priorPeriod, currentPeriod, "GROSS_MARGIN_PCT", "Gross Margin (%)", priorGmPct, currGmPct, "Gross margin shifted by ${round2(currGmPct - priorGmPct)} percentage points ($priorGmPct% to $currGmPct%).", true),
            buildMaterialChange(priorPeriod, currentPeriod, "OPERATING_EXPENSES", "Total Operating Expenses", priorOpex, currOpex, "Operating expenses moved from $currency ${String.format("%,.0f", priorOpex)} to $currency ${String.format("%,.0f", currOpex)}${if (opexDriverNotes.isNotBlank()) " ($opexDriverNotes)" else ""}."),
            buildMaterialChange(priorPeriod, currentPeriod, "CLOSING_CASH", "Verified Closing Cash Balance", priorCash, currCash, "Reconciled Xero bank balance moved from $currency ${String.format("%,.0f", priorCash)} ($priorPeriod) to $currency ${String.format("%,.0f", currCash)} ($currentPeriod)."),
            buildMaterialChange(priorPeriod, currentPeriod, "CASH_RUNWAY_MONTHS", "Linear Cash Runway (Months)", priorRunway, currRunway, "Linear cash runway changed from $priorRunway months to $currRunway months against the $targetRunwayMonths-month board target.", true)
        )
    }

    // The tests run in order and the first match wins: bank, direct cost, revenue, receivable,
    // payable, the expense subtypes, then EQUITY_OR_OTHER. For example, code "310" with type
    // EXPENSE becomes DIRECT_COST_COGS, because that test runs before the expense test.
    private fun mapXeroAccountToCalderClassification(code: String, name: String, xeroType: String, xeroClass: String): String {
        val upperType = xeroType.uppercase()
        val upperClass = xeroClass.uppercase()
        val lowerName = name.lowercase()
        if (upperType == "BANK") return "CASH_BALANCE"
        if (upperType == "DIRECTCOSTS" || lowerName.contains("cost of goods") || lowerName.contains("hosting infrastructure") || code.startsWith("3")) return "DIRECT_COST_COGS"
        if (upperType == "REVENUE" || upperType == "SALES" || upperClass == "REVENUE" || code.startsWith("2")) {
            // Revenue is services only when the name or a fixed code says so; any other revenue is
            // recurring. For example, "Software Sales" becomes REVENUE_RECURRING.
            return if (lowerName.contains("service") || lowerName.contains("advisory") || lowerName.contains("implementation") || code == "210") "REVENUE_SERVICES" else "REVENUE_RECURRING"
        }
        if (upperType == "CURRENT" && (lowerName.contains("receivable") || code == "610")) return "WORKING_CAPITAL_ASSET"
        if (upperType == "CURRLIAB" && (lowerName.contains("payable") || code == "800")) return "WORKING_CAPITAL_LIABILITY"
        if (upperType == "EXPENSE" || upperType == "OVERHEADS" || upperClass == "EXPENSE" || code.startsWith("4")) {
            // Within expenses, payroll is tested before cloud and cloud before sales. For example,
            // "Sales Software" becomes OPEX_CLOUD_SOFTWARE.
            if (lowerName.contains("wage") || lowerName.contains("salari") || lowerName.contains("payroll") || lowerName.contains("kiwi") || lowerName.contains("super") || code in setOf("477", "478")) return "OPEX_PAYROLL"
            if (lowerName.contains("cloud") || lowerName.contains("software") || lowerName.contains("saas") || lowerName.contains("subscription") || code in setOf("463", "465")) return "OPEX_CLOUD_SOFTWARE"
            if (lowerName.contains("advertis") || lowerName.contains("marketing") || lowerName.contains("sales") || code in setOf("400", "401")) return "OPEX_SALES_MARKETING"
            return "OPEX_GENERAL_ADMIN"
        }
        return "EQUITY_OR_OTHER"
    }

    // Any type not listed, including an empty one, maps to EQUITY.
    private fun inferClassFromType(xeroType: String): String {
        return when (xeroType.uppercase()) {
            "REVENUE", "SALES", "OTHERINCOME" -> "REVENUE"
            "EXPENSE", "OVERHEADS", "DIRECTCOSTS" -> "EXPENSE"
            "LIABILITY", "CURRLIAB", "TERMLIAB" -> "LIABILITY"
            "BANK", "CURRENT", "FIXED", "NONCURRENT" -> "ASSET"
            else -> "EQUITY"
        }
    }

    // Trims and upper-cases the parts and uses the absolute amount with two decimals. For example,
    // amount -1234.5 contributes "1234.50", so opposite signs collide on purpose.
    private fun csvSemanticKey(period: String, accountCode: String, classification: String, amount: Double): String {
        return "${period.trim()}|${accountCode.trim().uppercase()}|${classification.trim().uppercase()}|${String.format("%.2f", abs(amount))}"
    }

    // Granted scopes fall back to the requested list when the record has none, and the governance
    // block is rebuilt on every call instead of being stored.
    private fun toConnectionStateDto(
        record: StoredXeroConnectionRecord,
        liveOAuthConfigured: Boolean,
    ): CalderXeroConnectionStateDto {
        // Prefer the organisation matching the stored selection, then any organisation flagged as selected.
        val selectedOrg = record.availableOrganisations.firstOrNull { it.xeroTenantId == record.selectedOrganisationId }
            ?: record.availableOrganisations.firstOrNull { it.selected }
        return CalderXeroConnectionStateDto(
            tenantId = record.tenantId,
            status = record.status,
            connectionMode = record.connectionMode,
            liveOAuthConfigured = liveOAuthConfigured,
            connected = record.connected,
            reconnectRequired = record.reconnectRequired,
            selectedOrganisation = selectedOrg,
            availableOrganisations = record.availableOrganisations,
            grantedScopes = record.grantedScopes.ifEmpty { REQUIRED_GRANULAR_READ_ONLY_SCOPES },
            tokenExpiresAt = record.tokenExpiresAtEpochMs?.let { Instant.ofEpochMilli(it).toString() },
            tokenRotationCount = record.tokenRotationCount,
            lastSyncedAt = record.lastSyncedAt,
            lastSyncStatus = record.lastSyncStatus,
            importedPeriod = record.importedPeriod,
            periodsCovered = record.periodsCovered,
            syncedRecordCount = record.syncedRecordCount,
            latestSyncCounts = record.latestSyncCounts,
            syncCheckpoint = record.syncCheckpoint,
            reconciliationPassed = record.reconciliationPassed,
            cashVerifiedFromXero = record.cashVerifiedFromXero,
            reconciliationChecks = record.reconciliationChecks,
            reconciliationWarnings = record.reconciliationWarnings,
            materialChanges = record.materialChanges,
            chartOfAccounts = record.chartOfAccounts,
            syncHistory = record.syncHistory,
            autoSyncEnabled = record.autoSyncEnabled,
            autoSyncIntervalMinutes = record.autoSyncIntervalMinutes,
            nextScheduledSyncAt = record.nextScheduledSyncAt,
            aiDataGovernance = buildAiDataGovernance(),
            updatedAt = record.updatedAt,
        )
    }

    // The fact id uses the first 36 characters of the tenant id. On conflict only the payload and
    // updated_at change, so the row's type, tenant columns and recorded_at keep their first
    // values.
    private fun saveOAuthAttempt(tenantId: String, attempt: StoredOAuthAttempt) {
        val factId = "calder-xero-oauth-${tenantId.take(36)}"
        val now = Instant.now().toString()
        val encoded = json.encodeToString(StoredOAuthAttempt.serializer(), attempt)
        db.withConnection { connection ->
            connection.prepareStatement(
                """
                INSERT INTO host_facts(
                    id, fact_type, subject_id, customer_tenant_id, import_batch_id,
                    payload_json, classification, source, source_reference, recorded_at, updated_at
                ) VALUES (?, 'CALDER_XERO_OAUTH_ATTEMPT', ?, ?, NULL, ?,
                    'CONFIDENTIAL', 'CONNECTOR', 'xero-oauth-state', ?, ?)
                ON CONFLICT(id) DO UPDATE SET payload_json = excluded.payload_json, updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, tenantId)
                insert.setString(4, encoded)
                insert.setString(5, now)
                insert.setString(6, now)
                insert.executeUpdate()
            }
        }
    }

    // Matches the id, the tenant column and the fact type. A stored payload that cannot decode
    // throws from decodeFromString.
    private fun loadOAuthAttempt(tenantId: String): StoredOAuthAttempt? {
        val factId = "calder-xero-oauth-${tenantId.take(36)}"
        return db.withConnection { connection ->
            connection.prepareStatement(
                """
                SELECT payload_json
                FROM host_facts
                WHERE id = ? AND customer_tenant_id = ? AND fact_type = 'CALDER_XERO_OAUTH_ATTEMPT'
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, factId)
                statement.setString(2, tenantId)
                statement.executeQuery().use { rows ->
                    if (!rows.next()) return@withConnection null
                    json.decodeFromString(StoredOAuthAttempt.serializer(), rows.getString("payload_json"))
                }
            }
        }
    }

    // One row per tenant, overwritten on every save. Both timestamps come from the record's
    // updatedAt, but on conflict only updated_at and the payload change.
    private fun saveConnectionRecord(tenantId: String, record: StoredXeroConnectionRecord) {
        val factId = "calder-xero-conn-${tenantId.take(36)}"
        val encoded = json.encodeToString(StoredXeroConnectionRecord.serializer(), record)
        db.withConnection { connection ->
            connection.prepareStatement(
                """
                INSERT INTO host_facts(
                    id, fact_type, subject_id, customer_tenant_id, import_batch_id,
                    payload_json, classification, source, source_reference, recorded_at, updated_at
                ) VALUES (?, 'CALDER_XERO_CONNECTOR_RECORD', ?, ?, NULL, ?,
                    'CONFIDENTIAL', 'CONNECTOR', 'xero-connection', ?, ?)
                ON CONFLICT(id) DO UPDATE SET payload_json = excluded.payload_json, updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, tenantId)
                insert.setString(4, encoded)
                insert.setString(5, record.updatedAt ?: Instant.now().toString())
                insert.setString(6, record.updatedAt ?: Instant.now().toString())
                insert.executeUpdate()
            }
        }
    }

    // The fact type filter keeps this lookup apart from the OAuth attempt row, which uses a
    // different id prefix.
    private fun loadConnectionRecord(tenantId: String): StoredXeroConnectionRecord? {
        val factId = "calder-xero-conn-${tenantId.take(36)}"
        return db.withConnection { connection ->
            connection.prepareStatement(
                """
                SELECT payload_json FROM host_facts
                WHERE id = ? AND customer_tenant_id = ? AND fact_type = 'CALDER_XERO_CONNECTOR_RECORD'
                """.trimIndent(),
            ).use { select ->
                select.setString(1, factId)
                select.setString(2, tenantId)
                select.executeQuery().use { rows ->
                    if (rows.next()) {
                        return@withConnection json.decodeFromString(StoredXeroConnectionRecord.serializer(), rows.getString("payload_json"))
                    }
                }
            }
            // With no stored row this returns null, so callers can tell that the tenant has never
            // connected; nothing is written.
            null
        }
    }

    // Base64url without padding turns n bytes into ceil(4n/3) characters. For example, 24 bytes
    // give 32 characters and 48 give 64.
    private fun generateUrlSafeToken(byteLen: Int): String {
        val bytes = ByteArray(byteLen)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    // The S256 challenge is the SHA-256 of the verifier's ASCII bytes in base64url without
    // padding, which always comes to 43 characters.
    private fun pkceS256Challenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(StandardCharsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    // Lowercase hex, two characters per byte, so always 64 characters.
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Form encoding: spaces become '+', and all characters outside the unreserved set are
    // percent-encoded as UTF-8.
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)

    // For example, 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35. A NaN input makes
    // roundToLong throw.
    private fun round2(v: Double): Double =
        (v * 100.0).roundToLong() / 100.0

    // Undecodable stored JSON yields null instead of failing.
    private fun loadOAuthAttemptRow(factId: String, tenantId: String, conn: Connection): StoredOAuthAttempt? =
        conn.prepareStatement("SELECT fact_json FROM company_fact WHERE fact_id = ? AND tenant_id = ?").use { ps ->
            ps.setString(1, factId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs ->
                if (rs.next()) runCatching { json.decodeFromString(StoredOAuthAttempt.serializer(), rs.getString("fact_json")) }.getOrNull() else null
            }
        }

    // Updates the stored fact and inserts it when no row exists yet.
    private fun saveOAuthAttemptRow(now: String, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = ?, classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, "calder_xero_oauth_attempt")
            ps.setString(2, now)
            ps.setString(3, encoded)
            ps.setString(4, factId)
            ps.setString(5, tenantId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, ?, 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, "calder_xero_oauth_attempt")
                insert.setString(4, now)
                insert.setString(5, encoded)
                insert.executeUpdate()
            }
        }
    }

    // Undecodable stored JSON yields null instead of failing.
    private fun loadConnectionRecordRow(factId: String, tenantId: String, conn: Connection): StoredXeroConnectionRecord? =
        conn.prepareStatement("SELECT fact_json FROM company_fact WHERE fact_id = ? AND tenant_id = ?").use { ps ->
            ps.setString(1, factId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs ->
                if (rs.next()) runCatching { json.decodeFromString(StoredXeroConnectionRecord.serializer(), rs.getString("fact_json")) }.getOrNull() else null
            }
        }

    // Updates the stored fact and inserts it when no row exists yet.
    private fun saveConnectionRecordRow(record: StoredXeroConnectionRecord, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = ?, classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, "calder_xero_connection")
            ps.setString(2, record.updatedAt)
            ps.setString(3, encoded)
            ps.setString(4, factId)
            ps.setString(5, tenantId)
            ps.executeUpdate()
        }
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, ?, 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, "calder_xero_connection")
                insert.setString(4, record.updatedAt)
                insert.setString(5, encoded)
                insert.executeUpdate()
            }
        }
    }

    private fun formatHexByte(byte: Byte): CharSequence = "%02x".format(byte)

    private fun isOpexPrefix1(n: String) = n.startsWith("OPEX_")
    private fun isOpexPrefix2(n: String) = n.startsWith("OPEX_")
    private fun isOpexPayroll1(n: String) = n == "OPEX_PAYROLL"
    private fun isOpexPayroll2(n: String) = n == "OPEX_PAYROLL"
    private fun isOpexCloudSoftware1(n: String) = n == "OPEX_CLOUD_SOFTWARE"
    private fun isOpexCloudSoftware2(n: String) = n == "OPEX_CLOUD_SOFTWARE"
    private fun isOpexSalesMarketing1(n: String) = n == "OPEX_SALES_MARKETING"
    private fun isOpexSalesMarketing2(n: String) = n == "OPEX_SALES_MARKETING"

    // Serialized as the payload of the tenant's OAuth attempt row. It stores only the state's hash
    // and the vault reference of the verifier, and consumed flips to true once before the code
    // exchange.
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
        companion object
    }

    // rowCount counts detail lines. The net profit map is keyed by yyyy-MM and holds at most one
    // month.
    private data class ParsedTrialBalance(
        val totalDebits: Double,
        val totalCredits: Double,
        val rowCount: Int,
        val reportedNetProfitByPeriod: Map<String, Double>,
    )

    // deltaPct is relative to the absolute prior value for money metrics. For percentage metrics,
    // or when the prior value is zero, it is the raw delta; for example, prior 0 and current 300
    // give deltaPct 300.
    private fun buildMaterialChange(
        priorPeriod: String,
        currentPeriod: String,
        key: String,
        label: String,
        priorVal: Double,
        currVal: Double,
        explanation: String,
        isPctMetric: Boolean = false,
    ): CalderXeroMaterialChangeDto {
        val delta = round2(currVal - priorVal)
        val deltaPct = if (!isPctMetric && abs(priorVal) > 0.0) round2((delta / abs(priorVal)) * 100.0) else delta
        /**
         * Changes within 0.01 either way count as FLAT.
         */
        val direction = when {
            delta > 0.01 -> "UP"
            delta < -0.01 -> "DOWN"
            else -> "FLAT"
        }
        /**
         * Either threshold makes a change material. For example, 200000 to 204000 is 2% and 4000,
         * which is NORMAL, while 200000 to 206000 passes the 5000 absolute threshold and is
         * MATERIAL.
         */
        val materiality = if (abs(deltaPct) >= 5.0 || abs(delta) >= 5000.0) "MATERIAL" else "NORMAL"
        return CalderXeroMaterialChangeDto(key, label, priorPeriod, currentPeriod, round2(priorVal), round2(currVal), delta, deltaPct, direction, materiality, explanation)
    }

    // One per tenant, stored as the payload of its host_facts row. Defaults let records saved with
    // fewer fields still decode. syncedRecordIndex maps source record ids to their last
    // fingerprint, and syncNow caps syncHistory at 20 entries.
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
