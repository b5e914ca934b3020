package app.host.commercial

import app.host.persistence.CommercialRepository
import java.time.Instant

class CalderXeroIntegrationService(
    private val commercialRepo: CommercialRepository,
    private val tokenVault: CalderXeroTokenVault,
    private val gateway: XeroApiGateway,
    private val clientIdProvider: () -> String,
    private val clientSecretProvider: () -> String,
) {

    companion object {
        /**
         * These are the read-only granular scopes stored when the token exchange reports no
         * scopes.
         */
        private val REQUIRED_GRANULAR_READ_ONLY_SCOPES = listOf(
            "accounting.invoices.read",
            "accounting.creditnotes.read",
            "accounting.contacts.read",
            "accounting.settings.read",
            "accounting.reports.read",
            "accounting.banktransactions.read",
            "accounting.payments.read",
        )
    }

    fun completeOAuthCallback(
        tenantId: String,
        accountId: String,
        request: CalderXeroOAuthCallbackRequestDto,
    ): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(accountId.isNotBlank()) { "accountId is required" }
        require(request.code.isNotBlank()) { "Xero authorization code is required." }
        require(request.state.isNotBlank()) { "Xero OAuth state is required." }

        // The state is trimmed before hashing, so surrounding whitespace in the callback does not
        // cause a mismatch.
        val providedStateHash = sha256Hex(request.state.trim())
        val attempt = loadOAuthAttempt(tenantId)
            ?: throw IllegalArgumentException("No active Xero OAuth attempt found for tenant '$tenantId'.")

        // This guards against the loaded attempt carrying a different tenant than the one it was
        // looked up under.
        require(attempt.tenantId == tenantId) { "Xero OAuth attempt does not belong to tenant '$tenantId'." }
        require(!attempt.consumed) { "Xero OAuth state has already been consumed." }
        // The expiry check is inclusive: a callback at exactly expiresAtEpochMs is still accepted.
        require(System.currentTimeMillis() <= attempt.expiresAtEpochMs) { "Xero OAuth attempt has expired. Please start Connect Xero again." }

        // The attempt is looked up by tenant, then matched by comparing hashes, so the raw state
        // never has to be stored. A mismatch is audited and rejected before anything changes, so
        // the attempt stays unconsumed.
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
        saveOAuthAttempt(tenantId, consumedAttempt)

        // The PKCE verifier is stored in the accessToken field of a vault secret. It must be read
        // before the delete below.
        val verifierVaultSecret = tokenVault.readSecret(attempt.verifierSecretRef)
            ?: throw IllegalStateException("PKCE verifier missing from backend token vault.")
        // PKCE verifier is a one-time secret. It is removed as soon as it has been read.
        tokenVault.deleteSecret(attempt.verifierSecretRef)

        val clientId = clientIdProvider().ifBlank { "colter-calder-xero-demo-client" }
        val clientSecret = clientSecretProvider().ifBlank { null }
        val exchanged = gateway.exchangeAuthorizationCode(
            mode = attempt.connectionMode,
            clientId = clientId,
            clientSecret = clientSecret,
            code = request.code.trim(),
            redirectUri = request.redirectUri?.trim()?.takeIf { it.isNotEmpty() } ?: attempt.redirectUri,
            codeVerifier = verifierVaultSecret.accessToken,
        )

        val connections = gateway.listConnections(attempt.connectionMode, exchanged.accessToken)
        // The checks below rely on this: connections.first() is only safe because the list is
        // non-empty.
        require(connections.isNotEmpty()) { "Xero OAuth succeeded, but no authorised Xero organisations were returned by /connections." }

        // There is one token reference per tenant, so reconnecting overwrites the previous tokens
        // in place.
        val tokenRef = "calder-xero-token:$tenantId"
        val verifiedScopes = exchanged.scopes.ifEmpty { REQUIRED_GRANULAR_READ_ONLY_SCOPES }
        tokenVault.storeSecret(
            refId = tokenRef,
            secret = StoredVaultSecret(
                accessToken = exchanged.accessToken,
                refreshToken = exchanged.refreshToken,
                accessTokenExpiresAt = exchanged.expiresAtEpochMs,
                grantedScopes = verifiedScopes,
            ),
        )

        val existing = loadConnectionRecord(tenantId)
        // The previous selection is kept only while Xero still authorises that organisation.
        // Otherwise the first returned organisation is selected.
        val selectedTenantId = existing?.selectedOrganisationId
            ?.takeIf { selected -> connections.any { it.xeroTenantId == selected } }
            ?: connections.first().xeroTenantId
        // Exactly one organisation ends up flagged as selected, matching selectedOrganisationId.
        val updatedConnections = connections.map { org -> org.copy(selected = org.xeroTenantId == selectedTenantId) }
        val now = Instant.now().toString()
        // An existing record is copied, so fields not listed here keep their stored values.
        // tokenRotationCount counts successful callbacks: 1 on the first connect, then 2, 3 and so
        // on after that.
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
            offlineImportMode = false,
            tokenSecretRef = tokenRef,
            accessTokenExpiresAt = exchanged.expiresAtEpochMs,
            tokenRotationCount = (existing?.tokenRotationCount ?: 0) + 1,
            grantedScopes = verifiedScopes,
            selectedOrganisationId = selectedTenantId,
            availableOrganisations = updatedConnections,
            updatedAt = now,
        )
        saveConnectionRecord(tenantId, updated)

        commercialRepo.insertCommercialAudit(
            tenantId = tenantId,
            eventType = "CALDER_XERO_CONNECTED",
            entityType = "CALDER_XERO_CONNECTION",
            entityId = selectedTenantId,
            payloadJson = "{\"xeroTenantId\":\"$selectedTenantId\",\"orgCount\":${updatedConnections.size},\"mode\":\"${attempt.connectionMode}\",\"accountId\":\"${jsonText(accountId)}\"}",
        )

        // The provider is called again here, so the flag reflects whether a client id is actually
        // configured. It ignores the fallback used for the exchange.
        return toConnectionStateDto(updated, clientIdProvider().isNotBlank())
    }

    fun selectOrganisation(tenantId: String, accountId: String, xeroTenantId: String): CalderXeroConnectionStateDto {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(xeroTenantId.isNotBlank()) { "xeroTenantId is required" }

        val existing = loadConnectionRecord(tenantId)
            ?: throw IllegalStateException("Xero is not connected for tenant '$tenantId'.")
        // A record must both be marked connected and not have status DISCONNECTED before its
        // selection can change.
        check(existing.connected && existing.status != "DISCONNECTED") { "Xero connection is disconnected for tenant '$tenantId'. Please reconnect first." }

        // Only organisations returned by the last OAuth callback can be chosen. Any other id is
        // rejected without changes.
        val selected = existing.availableOrganisations.firstOrNull { it.xeroTenantId == xeroTenantId }
            ?: throw IllegalArgumentException("Xero organisation '$xeroTenantId' is not authorised for this connection.")

        val updatedOrganisations = existing.availableOrganisations.map { org ->
            org.copy(selected = org.xeroTenantId == selected.xeroTenantId)
        }
        // The status is forced back to CONNECTED. The tokens and the rotation count are left
        // untouched.
        val updated = existing.copy(
            status = "CONNECTED",
            selectedOrganisationId = selected.xeroTenantId,
            availableOrganisations = updatedOrganisations,
            updatedAt = Instant.now().toString(),
        )
        saveConnectionRecord(tenantId, updated)

        // The organisation name is escaped because it is free text from Xero. The ids and currency
        // are inserted as they are.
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

}
