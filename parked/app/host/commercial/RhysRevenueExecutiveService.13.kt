package app.host.commercial

import java.util.UUID

class RhysRevenueExecutiveService {

    /**
     * Builds a read-only report for one opportunity; the workspace is not modified and each call
     * gets a fresh run id from the first 8 characters of a random UUID.
     */
    private fun executeOpportunityInspectTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        // A blank or missing id falls back to the first opportunity; an unknown id is rejected.
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // Signals and proposals are matched by opportunity id alone, so the counts below include
        // every entry linked to it regardless of other state.
        val signals = ws.signals.filter { it.opportunityId == opp.opportunityId }
        val proposals = ws.proposals.filter { it.opportunityId == opp.opportunityId }

        return RhysToolInvocationResult(
            toolKey = "rhys.opportunity.inspect",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            summary = "Opportunity Inspection: ${opp.name} (${opp.stage.displayLabel})",
            observed = listOf(
                "Opportunity ID: ${opp.opportunityId} | Account: ${opp.accountName} (${opp.accountId}).",
                "Stage: ${opp.stage.displayLabel} (${opp.probabilityPct}% probability) | Value: ${formatMinorNzd(opp.amountMinor)} (Weighted: ${formatMinorNzd(opp.weightedAmountMinor)}).",
                "Recommended Offer: ${opp.recommendedOfferName} (${opp.recommendedOfferKey}).",
                "Scores: Qualification=${opp.qualificationScore}/100, Momentum=${opp.momentumScore}/100, Risk=${opp.riskScore}/100.",
                "Proposals linked: ${proposals.size} | Active signals: ${signals.size}."
            ),
            inferred = signals.map { "${it.signalType.name}: ${it.summary}" }.ifEmpty {
                // Used only when no signal references this opportunity; otherwise one line per
                // signal replaces it.
                listOf("Opportunity satisfies current stage baseline with no critical block signals.")
            },
            recommendedActions = listOf(
                if (opp.nextStep != null) {
                    "Execute committed next step: ${opp.nextStep} (Due: ${opp.nextStepDueAt ?: "TBD"})"
                } else {
                    "Define a dated next step immediately to prevent stage stall."
                }
            ),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
            confidenceLow = false,
            createdAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    /**
     * Reports qualification from account scores, mapped stakeholders and next step; null
     * recommendations are dropped, so the offer-alignment action is always the only guaranteed
     * entry.
     */
    private fun executeOpportunityQualifyTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        // Same lookup rule as inspect: a blank or null id selects the first opportunity, and a
        // non-matching trimmed id throws OPPORTUNITY_NOT_FOUND with status 404; an empty
        // opportunity list also throws.
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // Accounts and contacts are matched on the opportunity's accountId, so contacts from other
        // accounts never count toward stakeholder coverage.
        val account = ws.accounts.find { it.accountId == opp.accountId }
        val stakeholders = ws.contacts.filter { it.accountId == opp.accountId }
        // An economic buyer counts as identified either from the opportunity's own contact id or
        // from any account contact whose role is ECONOMIC_BUYER or DECISION_MAKER.
        val hasEb = opp.economicBuyerContactId != null || stakeholders.any { it.stakeholderRole in setOf(RhysStakeholderRole.ECONOMIC_BUYER, RhysStakeholderRole.DECISION_MAKER) }

        return RhysToolInvocationResult(
            toolKey = "rhys.opportunity.qualify",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            summary = "Commercial Qualification: ${opp.name} - Score ${opp.qualificationScore}/100",
            observed = listOf(
                "Account ICP Fit: ${account?.icpFitScore ?: 75}/100 | Account Readiness: ${account?.readinessScore ?: 75}/100.",
                "Stakeholder Coverage: ${stakeholders.size} contact(s) mapped | Economic Buyer identified: $hasEb.",
                "Offer Alignment: ${opp.recommendedOfferName} (${formatMinorNzd(opp.amountMinor)}/${opp.billingInterval.lowercase()}).",
                "Next Step Defined: ${!opp.nextStep.isNullOrBlank()}."
            ),
            inferred = listOf(
                if (hasEb) "Economic buyer authority is mapped, supporting progression toward Proposal Sent and Negotiation."
                else "Lack of confirmed Economic Buyer caps qualification confidence until decision authority is verified."
            ),
            recommendedActions = listOf(
                if (!hasEb) "Identify and engage the Economic Buyer at ${opp.accountName} before submitting final commercial terms." else null,
                if (opp.nextStep.isNullOrBlank()) "Assign a concrete next step and due date on ${opp.opportunityId}." else null,
                "Maintain strict alignment with canonical ${opp.recommendedOfferKey} scope and pricing."
            ).filterNotNull(),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
            confidenceLow = false,
            createdAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    /**
     * Recommends moving to the next stage in pipeline order, listing current entry and exit
     * criteria and the target's entry criteria.
     */
    private fun executeStageRecommendTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // The next stage is the one whose orderIndex is exactly one higher and that is not closed;
        // if none matches, the current stage is reused, so the summary can show the same stage on
        // both sides of the arrow.
        val nextStage = RhysPipelineStage.entries.find { it.orderIndex == opp.stage.orderIndex + 1 && !it.isClosed } ?: opp.stage

        return RhysToolInvocationResult(
            toolKey = "rhys.opportunity.stage.recommend",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            summary = "Stage Progression Recommendation for ${opp.name}: ${opp.stage.displayLabel} -> ${nextStage.displayLabel}",
            observed = listOf(
                "Current Stage: ${opp.stage.displayLabel} (Entry criteria: ${opp.stage.entryCriteria.joinToString("; ")}).",
                "Current Stage Exit Criteria: ${opp.stage.exitCriteria.joinToString("; ")}.",
                "Target Next Stage: ${nextStage.displayLabel} (${nextStage.defaultProbabilityPct}% probability)."
            ),
            inferred = listOf(
                "Advancing from ${opp.stage.displayLabel} to ${nextStage.displayLabel} requires satisfying: ${nextStage.entryCriteria.joinToString("; ")}."
            ),
            recommendedActions = listOf(
                "Complete exit criteria (${opp.stage.exitCriteria.firstOrNull() ?: ""}) and record stage transition with audit reason."
            ),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
            confidenceLow = false,
            createdAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

}
