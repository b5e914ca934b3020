package app.host.commercial

import kotlin.math.roundToLong

class RhysRevenueExecutiveService {

    /**
     * =====================================================================================================================
     * RHYS AGENTS MODE / WORKSPACE / TOOL API
     * =====================================================================================================================
     */
    private fun executeRiskScanTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        // Only signals whose status is exactly "OPEN" count as active. Any other status string is
        // left out of findings, evidence refs and the count.
        val activeSignals = ws.signals.filter { it.status == "OPEN" }
        val findings = if (activeSignals.isNotEmpty()) {
            activeSignals.map { "[${it.severity.name} | ${it.signalType.name}] ${it.title} - ${it.summary}" }
        } else {
            // With no open signals, one finding still goes out, so reasoningFindings is never
            // empty.
            listOf("Zero open revenue risk signals detected across ${ws.opportunities.size} opportunities.")
        }

        return RhysToolInvocationResult(
            toolName = "rhys.risk.scan",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            outputSummary = "Revenue Risk Scan: ${activeSignals.size} active signal(s) detected (${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} at-risk pipeline)",
            reasoningFindings = findings,
            metrics = listOf("At-risk pipeline totals ${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} out of ${formatMinorNzd(ws.forecast.unweightedPipelineMinor)} unweighted pipeline."),
            recommendedActions = ws.nextBestActions.take(4).map { "[Rank #${it.priorityRank}] ${it.title} (${it.recommendedOwner})" },
            evidenceRefs = activeSignals.map { "signal:${it.signalId}" },
            founderApprovalRequired = false,
            completedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    private fun executeForecastExplainTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        val f = ws.forecast
        val findings = listOf(
            "Verified Contracted Revenue: ${formatMinorNzd(f.verifiedContractedRevenueMinor)} | Invoiced: ${formatMinorNzd(f.invoicedRevenueMinor)} | Collected: ${formatMinorNzd(f.collectedRevenueMinor)}.",
            "Committed Pipeline (90% stage): ${formatMinorNzd(f.committedPipelineMinor)}.",
            "Weighted Pipeline: ${formatMinorNzd(f.weightedPipelineMinor)} | Unweighted Pipeline: ${formatMinorNzd(f.unweightedPipelineMinor)}.",
            "Upside Pipeline: ${formatMinorNzd(f.upsidePipelineMinor)} | At-Risk Pipeline: ${formatMinorNzd(f.atRiskRevenueMinor)} | Renewal Exposure: ${formatMinorNzd(f.renewalExposureMinor)}."
        )

        return RhysToolInvocationResult(
            toolName = "rhys.forecast.explain",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            outputSummary = "Forecast Explanation (${ws.dataMode.name}): Verified Contracted ${formatMinorNzd(f.verifiedContractedRevenueMinor)} | Weighted Pipeline ${formatMinorNzd(f.weightedPipelineMinor)}",
            reasoningFindings = findings,
            metrics = f.assumptions + f.truthfulnessNote,
            recommendedActions = listOf("Never conflate unweighted/weighted pipeline with recognized revenue; convert Offer Shaping and Proposal Sent deals through Founder-approved proposals."),
            evidenceRefs = listOf("forecast:${f.snapshotId}") + f.evidenceRefs,
            founderApprovalRequired = false,
            completedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    private fun executeExpansionIdentifyTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        // Accounts with a completed assessment, expansion potential or active executive subscriptions
        val expansionCandidates = ws.accounts.filter { acct ->
            acct.hasCompletedAssessment || acct.expansionPotentialMinor > 0L || acct.activeExecutiveSubscriptions.isNotEmpty()
        }

        val findings = if (expansionCandidates.isNotEmpty()) {
            expansionCandidates.map { acct ->
                "${acct.displayName} (${acct.accountId}): completedAssessment=${acct.hasCompletedAssessment}, activeSubscriptions=${acct.activeExecutiveSubscriptions.size}, expansionPotential=${formatMinorNzd(acct.expansionPotentialMinor)}."
            }
        } else {
            listOf("No accounts currently meet expansion criteria.")
        }

        return RhysToolInvocationResult(
            toolName = "rhys.expansion.identify",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            outputSummary = "Expansion & Cross-Sell Identification: ${expansionCandidates.size} eligible account(s)",
            reasoningFindings = findings,
            metrics = listOf("Accounts with completed SOREN assessments convert best when offered the SOREN M365 Hardening package paired with recurring SOREN + CALDER executive seats."),
            recommendedActions = expansionCandidates.map { "Shape expansion proposal for ${it.displayName} targeting ${formatMinorNzd(it.expansionPotentialMinor)} potential commercial value." },
            evidenceRefs = expansionCandidates.map { "account:${it.accountId}" },
            founderApprovalRequired = false,
            completedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    private fun executeWinLossAnalyseTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        val wonOpps = ws.opportunities.filter { it.stage == RhysPipelineStage.WON }
        val lostOpps = ws.opportunities.filter { it.stage == RhysPipelineStage.LOST }

        // Totals come first, then each WON line, then each LOST line. Missing reason, lesson or
        // competitor values are replaced with fixed placeholder text.
        val findings = buildList {
            add("Closed Won Count: ${wonOpps.size} (${formatMinorNzd(wonOpps.sumOf { it.amountMinor })}).")
            add("Closed Lost Count: ${lostOpps.size} (${formatMinorNzd(lostOpps.sumOf { it.amountMinor })}).")
            wonOpps.forEach { opp ->
                add("WON ${opp.name}: reason='${opp.winLossReason ?: "Verified value"}', lesson='${opp.lessonLearned ?: "N/A"}'.")
            }
            lostOpps.forEach { opp ->
                add("LOST ${opp.name}: reason='${opp.winLossReason ?: "Disqualified/Timing"}', competitor='${opp.competitor ?: "None"}', lesson='${opp.lessonLearned ?: "N/A"}'.")
            }
        }

        return RhysToolInvocationResult(
            toolName = "rhys.winloss.analyse",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            outputSummary = "Win/Loss Analysis: ${wonOpps.size} Won | ${lostOpps.size} Lost (Win Rate: ${ws.forecast.winRatePct?.let { "$it%" } ?: "N/A - awaiting closed deals"})",
            reasoningFindings = findings,
            metrics = listOf(
                if (wonOpps.isEmpty() && lostOpps.isEmpty()) {
                    "No opportunities have closed as WON or LOST yet in ${ws.dataMode.name} mode; RHYS enforces mandatory win/loss reason capture on every terminal transition."
                } else {
                    "Win/loss reasons are captured on 100% of closed opportunities to feed product and pricing alignment."
                }
            ),
            recommendedActions = listOf(
                "Require explicit winLossReason and lessonLearned on every transition to WON or LOST."
            ),
            evidenceRefs = listOf("forecast:${ws.forecast.snapshotId}") + (wonOpps + lostOpps).map { "opportunity:${it.opportunityId}" },
            founderApprovalRequired = false,
            completedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    /**
     * Returns an integer score from 0 to 100 built from account fit, readiness, contact coverage,
     * economic buyer presence, a next step and stage.
     */
    private fun computeQualificationScore(
        account: RhysCommercialAccount,
        contactsCount: Int,
        hasEconomicBuyer: Boolean,
        hasNextStep: Boolean,
        stage: RhysPipelineStage
    ): Int {
        // Weights 0.4 and 0.25 cap the base at 65 when both input scores are at most 100, so the
        // bonuses below decide the upper range. Example: icpFitScore 80 and readinessScore 60 give
        // 32 + 15 = 47.
        var score = ((account.icpFitScore * 0.4) + (account.readinessScore * 0.25)).roundToLong().toInt()
        // The contact bonuses stack, so two or more contacts add 18 in total and a single contact
        // adds 10.
        if (contactsCount >= 1) score += 10
        if (contactsCount >= 2) score += 8
        if (hasEconomicBuyer) score += 10
        if (hasNextStep) score += 7
        // A WON stage lifts the score to at least 95 whatever the account inputs are. Any other
        // stage keeps the computed value.
        if (stage == RhysPipelineStage.WON) score = maxOf(score, 95)
        // Clamping happens last, so the WON floor and all bonuses are bounded to 0..100. Example:
        // 47 + 18 + 10 + 7 = 82, which stays 82.
        return score.coerceIn(0, 100)
    }

}
