package app.host.commercial

import java.time.Instant
import java.util.UUID

class RhysRevenueExecutiveService(
    private val nowProvider: () -> Instant = { Instant.now() }
) {
    private val clock = nowProvider

    // Synchronized so the save, audit and recompute for one call never interleave with another
    // call on this instance.
    @Synchronized
    fun addStakeholder(tenantId: String, request: RhysCreateStakeholderRequest, actorId: String): RhysStakeholderContact {
        val safeTenant = requireValidTenant(tenantId)
        val fullName = request.fullName.trim()
        if (fullName.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Stakeholder fullName must not be blank")
        // One timestamp is taken per call and reused for createdAt, updatedAt, the audit entry and
        // the recompute, so all of them match exactly.
        val nowIso = clock().toString()
        // Must run before the account lookup, so a tenant with no commercial data yet still has
        // its baseline accounts to match against.
        ensureBaselineCommercialContext(safeTenant, nowIso)

        // The request's account id is trimmed before matching, but the error message shows it
        // untrimmed; a missing account reports status 404.
        val account = loadAccounts(safeTenant).firstOrNull { it.accountId == request.accountId.trim() }
            ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${request.accountId} not found in tenant $safeTenant", 404)
        // An explicit classification on the request wins; with none given, the contact inherits
        // the account's classification before the name, email and legal name are weighed.
        val resolvedClassification = request.dataClassification ?: account.dataClassification
        val classification = classifyDataRecord(resolvedClassification, fullName, request.email, account.legalName)

        val contact = RhysStakeholderContact(
            contactId = "cnt-${UUID.randomUUID().toString().take(8)}",
            tenantId = safeTenant,
            accountId = account.accountId,
            fullName = fullName,
            title = request.title.trim().ifEmpty { "Executive Stakeholder" },
            email = request.email?.trim()?.takeIf { it.isNotEmpty() },
            stakeholderRole = request.stakeholderRole,
            influenceLevel = request.influenceLevel.trim().ifEmpty { "HIGH" },
            engagementStatus = request.engagementStatus.trim().ifEmpty { "ACTIVE" },
            lastContactedAt = request.lastContactedAt?.trim()?.takeIf { it.isNotEmpty() } ?: nowIso,
            notes = request.notes.trim(),
            dataClassification = classification,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        saveContact(contact)
        recordAudit(safeTenant, "RHYS_STAKEHOLDER_ADDED", "RHYS_CONTACT", contact.contactId, mapOf(
            "contactId" to contact.contactId, "accountId" to contact.accountId,
            "role" to contact.stakeholderRole.name, "actorId" to actorId
        ), nowIso)
        // Recomputes after the save and audit, so signals and actions see the new contact; always
        // runs in LIVE mode, whatever mode the caller uses elsewhere.
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, nowIso)
        return contact
    }

    // ── Inbound Lead Creation ─────────────────────────────────────────────────

    @Synchronized
    fun createLead(tenantId: String, request: RhysCreateLeadRequest, actorId: String): RhysInboundLead {
        val safeTenant = requireValidTenant(tenantId)
        val companyName = request.companyName.trim()
        if (companyName.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Lead companyName must not be blank")
        val nowIso = clock().toString()
        // The stored offer key comes from the resolved offer, not the raw request value.
        val offer = offerByKey(request.recommendedOfferKey)
        val classification = classifyDataRecord(request.dataClassification, companyName, request.contactName, request.intentSignal)

        val lead = RhysInboundLead(
            leadId = "lead-${UUID.randomUUID().toString().take(8)}",
            tenantId = safeTenant,
            accountId = request.accountId?.trim()?.takeIf { it.isNotEmpty() },
            companyName = companyName,
            contactName = request.contactName.trim().ifEmpty { "Primary Contact" },
            contactEmail = request.contactEmail?.trim()?.takeIf { it.isNotEmpty() },
            sourceChannel = request.sourceChannel.trim().ifEmpty { "DIRECT_INBOUND" },
            intentSignal = request.intentSignal.trim().ifEmpty { "Inbound commercial inquiry" },
            recommendedOfferKey = offer.offerKey,
            qualificationScore = request.qualificationScore.coerceIn(0, 100),
            decision = "OPEN",
            decisionNotes = null,
            dataClassification = classification,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        saveLead(lead)
        recordAudit(safeTenant, "RHYS_LEAD_CREATED", "RHYS_LEAD", lead.leadId, mapOf(
            "leadId" to lead.leadId, "companyName" to lead.companyName,
            "recommendedOfferKey" to lead.recommendedOfferKey, "actorId" to actorId
        ), nowIso)
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, nowIso)
        return lead
    }

    companion object
}
