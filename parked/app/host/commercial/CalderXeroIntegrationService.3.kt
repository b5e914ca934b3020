package app.host.commercial

import app.host.persistence.CommercialRepository
import java.time.Duration
import java.time.Instant

class CalderXeroIntegrationService(
    private val commercialRepo: CommercialRepository,
    private val tokenVault: CalderXeroTokenVault,
    private val gateway: XeroApiGateway,
    private val clientIdProvider: () -> String,
    private val clientSecretProvider: () -> String,
) {

    fun refreshAccessToken(tenantId: String, accountId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }

        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'.")

        val tokenRef = existing.tokenSecretRef
        if (!existing.connected || existing.status == "DISCONNECTED" || tokenRef == null) {
            throw IllegalStateException("Xero connection is disconnected or revoked for tenant '$tenantId'.")
        }

        val current = tokenVault.readSecret(tokenRef)
            ?: throw IllegalStateException("Xero token missing from backend vault. Reconnect required.")
        // A blank refresh token cannot be rotated, so the connection is downgraded to
        // RECONNECT_REQUIRED before failing, which makes callers see the state change.
        if (current.refreshToken.isBlank()) {
            saveConnectionRecord(
                tenantId,
                existing.copy(
                    status = "RECONNECT_REQUIRED",
                    tokenExpired = true,
                    connected = false,
                    lastUpdatedAt = Instant.now().toString()
                )
            )
            throw IllegalStateException("Xero refresh token is unavailable; reconnect required.")
        }

        val rotated = try {
            val clientId = clientIdProvider().ifBlank { "sample-xero-demo-client" }
            val clientSecret = clientSecretProvider().ifBlank { null }
            gateway.refreshAccessToken(existing.connectionMode, clientId, clientSecret, current.refreshToken)
        } catch (ex: Exception) {
            // The warning is appended and then de-duplicated, so repeated failures with the same
            // message keep a single entry in reconciliationWarnings.
            val warning = "Xero token refresh failed (${ex.message}); please reconnect Xero."
            saveConnectionRecord(
                tenantId,
                existing.copy(
                    status = "RECONNECT_REQUIRED",
                    tokenExpired = true,
                    connected = false,
                    reconciliationWarnings = (existing.reconciliationWarnings + warning).distinct(),
                    lastUpdatedAt = Instant.now().toString()
                )
            )
            // The record is already marked RECONNECT_REQUIRED and disconnected before this throw,
            // so a later call fails at the connected check instead of retrying the refresh.
            throw IllegalStateException("Xero token refresh failed and requires re-authorisation: ${ex.message}", ex)
        }

        // Keep the previously granted scopes when the refresh response carries none.
        val resolvedScopes = rotated.scopes.ifEmpty { existing.grantedScopes }
        // The vault is written before the connection record, so a failure while saving the record
        // leaves the rotated tokens stored under the same tokenRef and the old refresh token
        // replaced.
        tokenVault.storeSecret(
            tokenRef,
            StoredVaultSecret(
                accessToken = rotated.accessToken,
                refreshToken = rotated.refreshToken,
                expiresAtEpochMs = rotated.expiresAtEpochMs,
                scopes = resolvedScopes
            )
        )

        val updated = existing.copy(
            status = "CONNECTED",
            connected = true,
            tokenExpired = false,
            lastUpdatedAt = Instant.now().toString(),
            lastTokenExpiresAtEpochMs = rotated.expiresAtEpochMs,
            tokenRotationCount = existing.tokenRotationCount + 1,
            grantedScopes = resolvedScopes
        )
        saveConnectionRecord(tenantId, updated)
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_TOKEN_ROTATED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = existing.selectedOrganisationId ?: tenantId,
            payloadJson = """{"rotationCount":${updated.tokenRotationCount},"expiresAt":"${Instant.ofEpochMilli(rotated.expiresAtEpochMs)}","accountId":"$accountId"}"""
        )
        // The boolean passed reflects whether a client id is configured, independent of the
        // fallback used for the refresh call.
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    fun disconnect(tenantId: String, accountId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val existing = loadConnectionRecord(tenantId)
        val tokenRef = existing?.tokenSecretRef
        if (existing != null && tokenRef != null) {
            val current = tokenVault.readSecret(tokenRef)
            if (current != null && existing.selectedOrganisationId != null) {
                // Revocation with the provider is attempted but any failure is swallowed, so local
                // disconnect always proceeds and the vault secret is deleted either way.
                runCatching {
                    gateway.revokeConnection(existing.connectionMode, current.accessToken, existing.selectedOrganisationId)
                }
            }
            tokenVault.deleteSecret(tokenRef)
        }

        val now = Instant.now().toString()
        val liveConfigured = clientIdProvider().isNotBlank()
        // With no stored record, a fresh DISCONNECTED record is built so that disconnect on a
        // never-connected tenant still persists state and writes an audit entry.
        val revokedRecord = (existing ?: StoredXeroConnectionRecord(
            tenantId = tenantId,
            status = "DISCONNECTED",
            connectionMode = if (liveConfigured) "LIVE_OAUTH" else "DEMO_COMPANY_SANDBOX",
            liveOAuthConfigured = liveConfigured,
            connected = false,
            lastUpdatedAt = now
        )).copy(
            status = "DISCONNECTED",
            connected = false,
            tokenExpired = false,
            selectedOrganisationId = null,
            availableOrganisations = existing?.availableOrganisations?.map {
                it.copy(currentlyAuthorisedCompany = false)
            } ?: emptyList(),
            selectionStatus = "DISCONNECTED",
            tokenSecretRef = null,
            lastTokenExpiresAtEpochMs = null,
            autoSyncEnabled = false,
            nextScheduledRunAt = null,
            lastUpdatedAt = now
        )
        saveConnectionRecord(tenantId, revokedRecord)
        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_DISCONNECTED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = existing?.selectedOrganisationId ?: tenantId,
            payloadJson = """{"accountId":"$accountId"}"""
        )
        return toConnectionStateDto(revokedRecord, liveConfigured)
    }

    fun configureAutoSyncSchedule(
        tenantId: String,
        accountId: String,
        request: CalderXeroScheduleConfigRequestDto,
    ): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Connect Xero before configuring automatic sync schedule.")
        // The interval is clamped to 15 minutes through one day, so 5 becomes 15 and 2000 becomes
        // 1440. The clamped value is stored even when auto sync ends up disabled.
        val sanitizedInterval = request.intervalMinutes.coerceIn(15, 24 * 60)
        // Auto sync is only enabled and scheduled for a connected record. A request to enable it
        // on a disconnected one stores false and no next run.
        val nextRun = if (request.autoSyncEnabled && existing.connected) {
            Instant.now().plus(Duration.ofMinutes(sanitizedInterval.toLong())).toString()
        } else {
            null
        }
        val updated = existing.copy(
            autoSyncEnabled = request.autoSyncEnabled && existing.connected,
            scheduleIntervalMinutes = sanitizedInterval,
            nextScheduledRunAt = nextRun,
            lastUpdatedAt = Instant.now().toString()
        )
        saveConnectionRecord(tenantId, updated)
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    fun expireAccessTokenForVerification(tenantId: String) {
        // Each missing piece (record, token reference, vault secret) makes this a silent no-op
        // rather than an error.
        val record = loadConnectionRecord(tenantId) ?: return
        val tokenRef = record.tokenSecretRef ?: return
        val current = tokenVault.readSecret(tokenRef) ?: return
        // The expiry is set two minutes in the past, so the token reads as expired to any check
        // against the current clock. The record's tokenExpired flag and status are left unchanged.
        val expiredAt = System.currentTimeMillis() - 120_000L
        tokenVault.storeSecret(tokenRef, current.copy(expiresAtEpochMs = expiredAt))
        saveConnectionRecord(
            tenantId,
            record.copy(lastTokenExpiresAtEpochMs = expiredAt)
        )
    }

}
