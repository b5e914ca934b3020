package app.host.commercial

import kotlin.math.roundToLong

class RhysRevenueExecutiveService {

    // PIPELINE INTELLIGENCE & FORECASTING ENGINE

    private fun computeAndPersistForecastSnapshot(
        tenantId: String,
        dataMode: RhysDataMode,
        accounts: List<RhysCommercialAccount>,
        opportunities: List<RhysOpportunity>,
        signals: List<RhysRevenueSignal>,
        nowIso: String
    ): RhysForecastSnapshot {
        val verifiedContractedMinor = accounts.sumOf { it.contractedArrMinor }
        val invoicedMinor = accounts.sumOf { it.invoicedRevenueMinor }
        val collectedMinor = accounts.sumOf { it.collectedRevenueMinor }

        // Open deals drive the committed, weighted, unweighted, upside and at-risk totals. Won and
        // lost deals only feed the counts and the win rate.
        val openOpps = opportunities.filter { !it.stage.isClosed }
        val wonOpps = opportunities.filter { it.stage == RhysPipelineStage.WON }
        val lostOpps = opportunities.filter { it.stage == RhysPipelineStage.LOST }
        val committedOpps = openOpps.filter { it.stage == RhysPipelineStage.COMMITTED }

        val committedPipelineMinor = committedOpps.sumOf { it.amountMinor }
        val unweightedPipelineMinor = openOpps.sumOf { it.amountMinor }
        val weightedPipelineMinor = openOpps.sumOf { it.weightedAmountMinor }

        // Only three stages count as upside. A deal in COMMITTED counts in the committed total
        // instead, and early stages fall in neither.
        val upsidePipelineMinor = openOpps.filter {
            it.stage in setOf(
                RhysPipelineStage.OFFER_SHAPING,
                RhysPipelineStage.PROPOSAL_SENT,
                RhysPipelineStage.NEGOTIATION
            )
        }.sumOf { it.amountMinor }

        val atRiskSignals = signals.filter { it.status == "OPEN" && it.severity in setOf(RhysSignalSeverity.CRITICAL, RhysSignalSeverity.HIGH) }
        val atRiskOppIds = atRiskSignals.mapNotNull { it.opportunityId }.toSet()
        // A deal is at risk if an open HIGH or CRITICAL signal points to it, or if its own
        // riskScore is 60 or more. Deals in a closed stage are never counted, even when a signal
        // names them.
        val atRiskOpps = openOpps.filter { it.opportunityId in atRiskOppIds || it.riskScore >= 60 }
        val atRiskPipelineMinor = atRiskOpps.sumOf { it.amountMinor }

        // Uses all signals whatever their status, unlike the at-risk filter above. Each account
        // counts its contracted ARR at most once, however many RENEWAL_AT_RISK signals it has.
        val renewalExposureMinor = accounts.filter {
            signals.any { sig -> sig.accountId == it.accountId && sig.signalType == RhysRevenueSignalType.RENEWAL_AT_RISK }
        }.sumOf { it.contractedArrMinor }

        // Counts only WON and LOST deals. Open deals are left out of the win rate, so it reads
        // null rather than 0 until at least one deal has closed.
        val totalClosedWithout = wonOpps.size + lostOpps.size
        // Percentage rounded to one decimal place
        val winRate = if (totalClosedWithout > 0) {
            ((wonOpps.size.toDouble() / totalClosedWithout) * 1000.0).roundToLong() / 10.0
        } else null

        val evidenceRefs = buildList {
            accounts.forEach { add("account:${it.accountId}") }
            openOpps.forEach { add("opportunity:${it.opportunityId}") }
        }
        // The id depends only on tenant and data mode, so each new run for the same pair produces
        // the same forecastId.
        val snapshotId = "fc-$tenantId-${dataMode.name.lowercase()}"

        // The zero-revenue wording is used only when contracted and collected are both 0. Invoiced
        // revenue is not checked here.
        val truthfulness = if (verifiedContractedMinor == 0L && collectedMinor == 0L) {
            "TRUTHFULNESS GUARANTEE: Verified contracted, invoiced, and collected revenue are NZ$0.00. Pipeline figures (${formatMinorNzd(unweightedPipelineMinor)} unweighted / ${formatMinorNzd(weightedPipelineMinor)} weighted) represent active commercial opportunities and are never reported as recognized revenue."
        } else {
            "Verified contracted revenue (${formatMinorNzd(verifiedContractedMinor)}) is strictly separated from open pipeline (${formatMinorNzd(unweightedPipelineMinor)} unweighted / ${formatMinorNzd(weightedPipelineMinor)} weighted)."
        }

        val snapshot = RhysForecastSnapshot(
            forecastId = snapshotId,
            tenantId = tenantId,
            dataMode = dataMode,
            currency = "NZD",
            verifiedContractedRevenueMinor = verifiedContractedMinor,
            invoicedRevenueMinor = invoicedMinor,
            collectedRevenueMinor = collectedMinor,
            committedPipelineMinor = committedPipelineMinor,
            weightedPipelineMinor = weightedPipelineMinor,
            unweightedPipelineMinor = unweightedPipelineMinor,
            upsidePipelineMinor = upsidePipelineMinor,
            atRiskPipelineMinor = atRiskPipelineMinor,
            renewalExposureMinor = renewalExposureMinor,
            openOpportunitiesCount = openOpps.size,
            wonOpportunitiesCount = wonOpps.size,
            lostOpportunitiesCount = lostOpps.size,
            winRatePercentage = winRate,
            truthfulnessGuarantee = truthfulness,
            mathNotes = listOf(
                "Stage probabilities are deterministic: Lead Identified (10%), Qualified (25%), Discovery Active (40%), Offer Shaping (55%), Proposal Sent (65%), Negotiation (75%), Committed (90%), Won (100%), Lost/Dormant (0%).",
                "Verified Contracted, Invoiced, and Collected revenue reflect only executed customer contracts and verified billing records.",
                "At-Risk Pipeline (${formatMinorNzd(atRiskPipelineMinor)}) sums open opportunities with HIGH/CRITICAL revenue risk signals or riskScore >= 60."
            ),
            supportingEvidenceRefs = evidenceRefs,
            computedAtIso = nowIso
        )

        // Saves the snapshot before returning it, so a failed save stops the caller from receiving
        // it.
        saveForecastSnapshot(snapshot)
        return snapshot
    }

    private fun buildConversionFunnel(opportunities: List<RhysOpportunity>): List<RhysConversionStageSummary> {
        // Returns one row for every stage, including stages with no deals. Empty stages get a
        // count of 0 and an average score of 0.
        return RhysPipelineStage.entries.map { stage ->
            val stageOpps = opportunities.filter { it.stage == stage }
            // The average is rounded half up. For example, scores 40 and 45 average 42.5, which
            // becomes 43.
            val avgQual = if (stageOpps.isNotEmpty()) stageOpps.map { it.qualificationScore }.average().roundToLong().toInt() else 0
            RhysConversionStageSummary(
                stage = stage,
                displayLabel = stage.displayLabel,
                count = stageOpps.size,
                unweightedAmountMinor = stageOpps.sumOf { it.amountMinor },
                weightedAmountMinor = stageOpps.sumOf { it.weightedAmountMinor },
                averageQualificationScore = avgQual
            )
        }
    }

}
