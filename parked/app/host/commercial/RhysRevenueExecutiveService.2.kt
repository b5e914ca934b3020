package app.host.commercial

import java.time.Instant
import java.util.UUID

class RhysRevenueExecutiveService(
    private val clock: () -> Instant = { Instant.now() }
) {

    /**
     * Creates or updates an account for the tenant. Blank request fields get defaults, the
     * account is saved, an audit event is recorded and signals and actions are recomputed.
     */
    @Synchronized
    fun upsertAccount(
        tenantId: String,
        request: RhysCreateAccountRequest,
        actorId: String,
        correlationId: String = "rhys-acct-${UUID.randomUUID()}"
    ): RhysCommercialAccount {
        val safeTenant = requireValidTenant(tenantId)
        val safeName = request.legalName.trim()
        if (safeName.isBlank()) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Account legalName must not be blank")
        }
        // One timestamp is used for createdAt, updatedAt, the audit event and the recompute, so
        // all of them carry the same instant.
        val now = clock().toString()

        // A blank or missing accountId creates a new account with an "acct-" prefix and the first
        // 8 characters of a random UUID. A supplied id updates the matching account if one exists.
        val accountId = request.accountId?.trim().takeIf { !it.isNullOrEmpty() } ?: "acct-${UUID.randomUUID().toString().take(8)}"
        val existing = loadAccounts(safeTenant).firstOrNull { it.accountId == accountId }
        // Accounts come from loadAccounts(safeTenant), so a match with a different tenantId is
        // rejected with a 403 rather than overwritten under this tenant.
        if (existing != null && existing.tenantId != safeTenant) {
            throw RhysRevenueValidationException("TENANT_ISOLATION_VIOLATION", "Cross-tenant account mutation denied", 403)
        }

        // Scores are clamped to 0..100 and money amounts are raised to at least 0. For example, an
        // icpFitScore of 140 is stored as 100 and an invoicedRevenueMinor of -5 becomes 0. On
        // update, createdAt keeps the stored value.
        val account = RhysCommercialAccount(
            accountId = accountId,
            tenantId = safeTenant,
            customerId = request.customerId?.trim().takeIf { !it.isNullOrEmpty() },
            legalName = safeName,
            displayName = request.displayName.trim().ifEmpty { safeName },
            segment = request.segment.trim().ifEmpty { "MID_MARKET" },
            industry = request.industry.trim().ifEmpty { "Enterprise Technology & Operations" },
            country = request.country.trim().ifEmpty { "New Zealand" },
            website = request.website?.trim()?.takeIf { it.isNotEmpty() },
            accountStatus = request.accountStatus.trim().ifEmpty { "ACTIVE_PROSPECT" },
            icpFitScore = request.icpFitScore.coerceIn(0, 100),
            readinessScore = request.readinessScore.coerceIn(0, 100),
            relationshipWarmth = request.relationshipWarmth.trim().ifEmpty { "WARM" },
            currentFootprintSummary = request.currentFootprintSummary.trim(),
            hasCompletedAssessment = request.hasCompletedAssessment,
            activeExecutiveSubscriptions = request.activeExecutiveSubscriptions,
            contractRenewalDate = request.contractRenewalDate?.trim()?.takeIf { it.isNotEmpty() },
            contractedArrMinor = request.contractedArrMinor.coerceAtLeast(0),
            invoicedRevenueMinor = request.invoicedRevenueMinor.coerceAtLeast(0),
            collectedRevenueMinor = request.collectedRevenueMinor.coerceAtLeast(0),
            expansionPotentialMinor = request.expansionPotentialMinor.coerceAtLeast(0),
            currency = request.currency.trim().ifEmpty { "NZD" },
            ownerId = actorId.ifBlank { "founder" },
            dataClassification = classifyDataRecord(request.dataClassification, safeName, request.displayName, request.currentFootprintSummary, request.customerId),
            sourceRecordUri = "host://rhys/account/$accountId",
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )

        // The account is saved before the audit event and the recompute run, so the recompute sees
        // this change. The whole method is @Synchronized, so concurrent upserts cannot interleave
        // these steps.
        saveAccount(account)
        recordAudit(
            tenantId = safeTenant,
            eventType = "RHYS_ACCOUNT_UPSERTED",
            aggregateType = "RHYS_ACCOUNT",
            aggregateId = account.accountId,
            payload = mapOf("accountId" to account.accountId, "legalName" to account.legalName, "dataClassification" to account.dataClassification.name, "actorId" to actorId, "correlationId" to correlationId),
            nowIso = now
        )
        // The recompute always runs in LIVE mode, whatever the caller's context.
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, now)
        return account
    }

}
