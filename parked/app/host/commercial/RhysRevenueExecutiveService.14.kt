package app.host.commercial

import java.util.UUID

// Builds the tool results for account briefs, proposal drafts and follow-up plans from the workspace state.
class RhysRevenueExecutiveService {

    private fun executeAccountBriefTool(
        ws: RhysRevenueWorkspaceState,
        accountId: String?,
        nowIso: String
    ): RhysToolInvocationResult {
        // A blank or missing ID falls back to the first account in the workspace; an ID that is
        // present is trimmed and must match exactly, otherwise a 404 validation error is thrown.
        val targetAccount = if (!accountId.isNullOrBlank()) {
            ws.accounts.find { it.accountId == accountId.trim() }
        } else {
            ws.accounts.firstOrNull()
        } ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${accountId ?: "(none)"} not found", 404)

        val contacts = ws.contacts.filter { it.accountId == targetAccount.accountId }
        val opps = ws.opportunities.filter { it.accountId == targetAccount.accountId }

        val summary = listOf(
            "Account ID: ${targetAccount.accountId} | Customer Tenant: ${targetAccount.customerId ?: "N/A"} | Status: ${targetAccount.accountStatus}.",
            "ICP Fit: ${targetAccount.icpFitScore}/100 | Readiness: ${targetAccount.readinessScore}/100 | Warmth: ${targetAccount.relationshipWarmth}.",
            "Footprint: ${targetAccount.currentFootprintSummary}",
            "Verified Contracted ARR: ${formatMinorNzd(targetAccount.contractedArrMinor)} | Expansion Potential: ${formatMinorNzd(targetAccount.expansionPotentialMinor)}.",
            "Stakeholders (${contacts.size}): ${contacts.joinToString { "${it.fullName} (${it.title}, ${it.roleInDecision})" }.ifEmpty { "None mapped" }}."
        )

        val insights = listOf(
            if (targetAccount.hasCompletedAssessment) {
                "${targetAccount.displayName} has completed assessment context and is primed for security remediation + recurring AI executive adoption."
            } else {
                "${targetAccount.displayName} is best approached via an initial diagnostic assessment or Founding Executive subscription."
            }
        )

        // Only the first contact and first opportunity are used; with neither, generic placeholder
        // names are substituted.
        val nextSteps = listOf(
            "Engage ${contacts.firstOrNull()?.fullName ?: "primary executive sponsor"} with a tailored commercial brief for ${opps.firstOrNull()?.recommendedOfferName ?: "SOREN Cyber Posture Assessment"}."
        )

        // Evidence refs list the account first, then every linked contact and opportunity, with
        // nothing truncated.
        val refs = listOf("account:${targetAccount.accountId}") + 
                   contacts.map { "contact:${it.contactId}" } + 
                   opps.map { "opportunity:${it.opportunityId}" }

        // The run ID keeps only the first 8 characters of a random UUID, so it is short and not
        // guaranteed unique.
        return RhysToolInvocationResult(
            tool = "rhys.account.commercial.brief",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            title = "Commercial Account Brief: ${targetAccount.displayName} (${targetAccount.legalName})",
            summary = summary,
            insights = insights,
            nextSteps = nextSteps,
            evidenceRefs = refs,
            requiresFounderApproval = false,
            issuedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

    private fun executeProposalDraftTool(
        tenantId: String,
        ws: RhysRevenueWorkspaceState,
        request: RhysToolInvocationRequest,
        actorId: String,
        nowIso: String
    ): RhysToolInvocationResult {
        // Same rule as accounts: a blank ID picks the first opportunity, and an unmatched trimmed
        // ID throws a 404.
        val targetOpp = if (!request.opportunityId.isNullOrBlank()) {
            // The non-null assertion holds because the isNullOrBlank check above has already ruled
            // out null.
            ws.opportunities.find { it.opportunityId == request.opportunityId!!.trim() }
        } else {
            ws.opportunities.firstOrNull()
        } ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity required to draft proposal", 404)

        // A missing offer key falls back to the opportunity's recommended offer, and a missing
        // discount means 0.0, i.e. no discount.
        val draftReq = RhysDraftProposalRequest(
            opportunityId = targetOpp.opportunityId,
            offerKey = request.offerKey ?: targetOpp.recommendedOfferKey,
            discountPct = request.discountPct ?: 0.0
        )

        // This creates a proposal as a side effect, so each invocation drafts a new one rather
        // than reusing an existing draft.
        val proposal = draftProposal(tenantId, draftReq, actorId)

        val summary = listOf(
            "Proposal ID: ${proposal.proposalId} | Status: ${proposal.status.name} (internal draft only; not sent externally).",
            "Offer: ${proposal.offerName} (${proposal.offerKey}) | Subtotal: ${formatMinorNzd(proposal.subtotalMinor)} | Discount: ${proposal.discountPct}%.",
            "Total Excl. GST: ${formatMinorNzd(proposal.totalExclGstMinor)} | NZ GST (15%): ${formatMinorNzd(proposal.gstMinor)} | Total Incl. GST: ${formatMinorNzd(proposal.totalInclGstMinor)}."
        )

        val insights = listOf(
            "Proposal is grounded in canonical COLTER pricing and held in DRAFT state pending Founder approval."
        )

        val nextSteps = listOf(
            "Review proposal ${proposal.proposalId} in the RHYS Deal Desk and grant Founder approval before customer transmission."
        )

        // Founder approval is always required here, unlike the brief tool, because the result
        // refers to a created proposal.
        return RhysToolInvocationResult(
            tool = "rhys.proposal.draft",
            tenantId = tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            title = "Drafted Internal Proposal ${proposal.proposalId}: ${proposal.title}",
            summary = summary,
            insights = insights,
            nextSteps = nextSteps,
            evidenceRefs = listOf("proposal:${proposal.proposalId}", "opportunity:${targetOpp.opportunityId}", "account:${targetOpp.accountId}"),
            requiresFounderApproval = true,
            issuedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

    private fun executeFollowupPlanTool(
        ws: RhysRevenueWorkspaceState,
        opportunityId: String?,
        accountId: String?,
        nowIso: String
    ): RhysToolInvocationResult {
        // Precedence is opportunity ID, then account ID, then the first opportunity; a given but
        // unmatched ID yields null here rather than falling through to the next option or
        // throwing.
        val targetOpp = if (!opportunityId.isNullOrBlank()) {
            ws.opportunities.find { it.opportunityId == opportunityId.trim() }
        } else if (!accountId.isNullOrBlank()) {
            ws.opportunities.find { it.accountId == accountId.trim() }
        } else {
            ws.opportunities.firstOrNull()
        }

        // With no matching opportunity every workspace action is used, so a bad ID silently
        // produces a portfolio-wide plan instead of an error.
        val targetActions = if (targetOpp != null) {
            // An action is kept if it names this opportunity or merely shares its account, so
            // actions for sibling opportunities on the same account are included.
            ws.nextBestActions.filter { it.opportunityId == targetOpp.opportunityId || it.accountId == targetOpp.accountId }
        } else {
            ws.nextBestActions
        }

        val summary = listOf(
            "Target Opportunity: ${targetOpp?.name ?: "All Active Opportunities"} (${targetOpp?.stage?.displayLabel ?: "Portfolio"}).",
            "Open Ranked Actions: ${targetActions.size}."
        )

        val insights = listOf(
            "Structured follow-up sequences anchored on concrete deliverables (assessment findings, board pack preview, or ROI model) outperform generic check-ins."
        )

        // Only the first four actions become steps, but the count in the summary, the evidence
        // refs and the approval flag use the full filtered list.
        val nextSteps = targetActions.take(4).map {
            "[${it.urgency.name}] ${it.title}: ${it.suggestedMessageOrStep} (Owner: ${it.recommendedOwner}, ApprovalRequired=${it.approvalRequired})"
        }.ifEmpty { listOf("Schedule a 20-minute commercial alignment call and confirm decision timeline with the primary stakeholder.") }

        val refs = listOfNotNull(targetOpp?.let { "opportunity:${it.opportunityId}" }) + targetActions.map { "action:${it.actionId}" }

        return RhysToolInvocationResult(
            tool = "rhys.followup.plan",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            title = "Follow-Up Plan${if (targetOpp != null) " for ${targetOpp.name}" else ""}",
            summary = summary,
            insights = insights,
            nextSteps = nextSteps,
            evidenceRefs = refs,
            requiresFounderApproval = targetActions.any { it.approvalRequired },
            issuedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

}
