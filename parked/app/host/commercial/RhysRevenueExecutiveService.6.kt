package app.host.commercial

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToLong

class RhysRevenueExecutiveService(
    private val clock: () -> Instant
) {

    @Synchronized
    fun draftProposal(tenantId: String, request: RhysDraftProposalRequest, actorId: String): RhysProposal {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        ensureBaselineCommercialContext(tid, now)

        val opp = loadOpportunities(tid).firstOrNull { it.opportunityId == request.opportunityId.trim() }
            ?: throw RhysRevenueValidationException(
                "OPPORTUNITY_NOT_FOUND",
                "Opportunity ${request.opportunityId} not found in tenant $tid",
                404
            )

        val offer = offerByKey(request.offerKey ?: opp.recommendedOfferKey)
        val subtotalMinor = max(0L, request.subtotalMinor ?: opp.amountMinor)
        val discountPct = request.discountPct.coerceIn(0.0, 100.0)
        val discountFactor = (100.0 - discountPct) / 100.0
        val totalExclGstMinor = (subtotalMinor * discountFactor).roundToLong()
        val gstMinor = (totalExclGstMinor.toDouble() * offer.nzGstRatePct / 100.0).roundToLong()
        val totalInclGstMinor = totalExclGstMinor + gstMinor

        val expiresAt = clock().plus(request.expiresInDays.coerceIn(1L, 180L), ChronoUnit.DAYS).toString()
        val approvalRequired = true
        val proposal = RhysProposal(
            proposalId = "prop-${UUID.randomUUID().toString().take(8)}",
            tenantId = tid,
            accountId = opp.accountId,
            accountName = opp.accountName,
            opportunityId = opp.opportunityId,
            opportunityName = opp.name,
            title = request.title?.trim()?.ifEmpty { null }
                ?: "${opp.accountName} - ${offer.displayName} Commercial Proposal",
            offerKey = offer.offerKey,
            offerDisplayName = offer.displayName,
            tier = offer.pricingTier,
            status = RhysProposalStatus.DRAFT,
            subtotalMinor = subtotalMinor,
            discountPct = discountPct,
            totalExclGstMinor = totalExclGstMinor,
            gstMinor = gstMinor,
            totalInclGstMinor = totalInclGstMinor,
            currency = offer.currency,
            billingInterval = offer.billingInterval,
            scopeSummary = request.scopeSummary?.trim()?.ifEmpty { null }
                ?: "${offer.valueProposition} Entry motion: ${offer.entryMotion}",
            commercialTerms = request.commercialTerms?.trim()?.ifEmpty { null }
                ?: buildDefaultCommercialTerms(offer, totalExclGstMinor, gstMinor, totalInclGstMinor, discountPct),
            approvalRequired = approvalRequired,
            approvedBy = null,
            approvedAt = null,
            sentAt = null,
            expiresAt = expiresAt,
            dataClassification = opp.dataClassification,
            createdBy = actorId.ifBlank { "rhys" },
            createdAt = now,
            updatedAt = now
        )

        saveProposal(proposal)
        recordAudit(
            tid,
            "RHYS_PROPOSAL_DRAFTED",
            "RHYS_PROPOSAL",
            proposal.proposalId,
            mapOf(
                "proposalId" to proposal.proposalId,
                "opportunityId" to proposal.opportunityId,
                "offerKey" to proposal.offerKey,
                "totalExclGstMinor" to proposal.totalExclGstMinor.toString(),
                "discountPct" to proposal.discountPct.toString(),
                "status" to proposal.status.name,
                "actorId" to actorId
            ),
            now
        )
        recomputeSignalsAndActionsInternal(tid, RhysDataMode.LIVE, actorId, now)
        return proposal
    }

    @Synchronized
    fun updateProposalStatus(
        tenantId: String,
        proposalId: String,
        request: RhysUpdateProposalStatusRequest,
        actorId: String
    ): RhysProposal {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        val current = loadProposals(tid).firstOrNull { it.proposalId == proposalId.trim() }
            ?: throw RhysRevenueValidationException(
                "PROPOSAL_NOT_FOUND",
                "Proposal $proposalId not found in tenant $tid",
                404
            )

        val founderApprovalRequired = request.status in setOf(
            RhysProposalStatus.APPROVED_TO_SEND,
            RhysProposalStatus.SENT,
            RhysProposalStatus.ACCEPTED
        ) || current.discountPct > 0.0

        if (founderApprovalRequired && !request.founderApproved && current.approvedBy == null) {
            throw RhysRevenueValidationException(
                "FOUNDER_APPROVAL_REQUIRED",
                "Proposal ${current.proposalId} cannot transition to ${request.status} " +
                    "without explicit Founder/Operator approval (discount=${current.discountPct}%).",
                403
            )
        }

        val updated = current.copy(
            status = request.status,
            approvedBy = if (request.founderApproved) actorId.ifBlank { "founder" } else current.approvedBy,
            approvedAt = if (request.founderApproved && current.approvedAt == null) now else current.approvedAt,
            sentAt = if (request.status == RhysProposalStatus.SENT && current.sentAt == null) now else current.sentAt,
            updatedAt = now
        )
        saveProposal(updated)
        recordAudit(
            tid,
            "RHYS_PROPOSAL_STATUS_UPDATED",
            "RHYS_PROPOSAL",
            updated.proposalId,
            mapOf(
                "proposalId" to updated.proposalId,
                "fromStatus" to current.status.name,
                "toStatus" to updated.status.name,
                "founderApproved" to request.founderApproved.toString(),
                "actorId" to actorId
            ),
            now
        )
        recomputeSignalsAndActionsInternal(tid, RhysDataMode.LIVE, actorId, now)
        return updated
    }

    @Synchronized
    fun updateActionStatus(
        tenantId: String,
        actionId: String,
        request: RhysUpdateActionStatusRequest,
        actorId: String
    ): RhysNextBestAction {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        val current = loadActions(tid).firstOrNull { it.actionId == actionId.trim() }
            ?: throw RhysRevenueValidationException(
                "ACTION_NOT_FOUND",
                "Action $actionId not found in tenant $tid",
                404
            )

        val normalizedStatus = request.status.trim().uppercase(Locale.ROOT)
        if (normalizedStatus !in setOf("OPEN", "IN_PROGRESS", "COMPLETED", "DISMISSED")) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Invalid action status: $normalizedStatus")
        }
        if (normalizedStatus == "COMPLETED" && current.approvalRequired && !request.founderApproved && current.approvedBy == null) {
            throw RhysRevenueValidationException(
                "FOUNDER_APPROVAL_REQUIRED",
                "Action ${current.actionId} requires explicit Founder/Operator approval before completion.",
                403
            )
        }

        val updated = current.copy(
            status = normalizedStatus,
            approvalStatus = when {
                request.founderApproved -> "APPROVED"
                current.approvedBy != null -> "APPROVED"
                normalizedStatus == "DISMISSED" && current.approvalRequired -> "REJECTED"
                else -> current.approvalStatus
            },
            approvedBy = if (request.founderApproved) actorId.ifBlank { "founder" } else current.approvedBy,
            updatedAt = now
        )
        saveAction(updated)
        recordAudit(
            tid,
            "RHYS_NEXT_BEST_ACTION_UPDATED",
            "RHYS_ACTION",
            updated.actionId,
            mapOf(
                "actionId" to updated.actionId,
                "status" to updated.status,
                "approvalStatus" to updated.approvalStatus,
                "actorId" to actorId
            ),
            now
        )
        return updated
    }
}
