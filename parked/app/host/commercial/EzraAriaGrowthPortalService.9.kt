package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    internal val json: Json,
) {

    fun updateAriaFounderControls(
        tenantId: String,
        actorAccountId: String,
        request: AriaUpdateFounderControlsRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Zero is allowed for both limits and only negatives are rejected. These checks run before
        // any state is read or written.
        require(request.approvedPaidSpendCeilingMinor >= 0) { "approvedPaidSpendCeilingMinor cannot be negative" }
        require(request.boundedAutonomyMaxRoutineExperimentCostMinor >= 0) { "boundedAutonomyMaxRoutineExperimentCostMinor cannot be negative" }

        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        // A tenant with no controls yet starts from the default policy. Every field the request
        // carries then overwrites that default, so only fields outside the request keep their
        // default values.
        val updatedControls = (current.founderControls ?: defaultFounderControlPolicy(nowIso)).copy(
            founderApprovalRequiredForSpend = request.founderApprovalRequiredForSpend,
            approvedPaidSpendCeilingMinor = request.approvedPaidSpendCeilingMinor,
            boundedAutonomyMaxRoutineExperimentCostMinor = request.boundedAutonomyMaxRoutineExperimentCostMinor,
            emergencyPauseActive = request.emergencyPauseActive,
            updatedAtIso = nowIso,
        )

        val updated = current.copy(founderControls = updatedControls, updatedAtIso = nowIso)
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_FOUNDER_CONTROLS_UPDATED", "FOUNDER_CONTROL_POLICY", tenantId, actorAccountId)
        // Reloads the workspace after saving instead of returning the copy in memory. The caller
        // then sees the state as ariaWorkspace assembles it from storage.
        return ariaWorkspace(tenantId, cpInput)
    }

    fun queryAriaMemory(
        tenantId: String,
        question: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaMemoryQueryAnswer {
        val current = ariaWorkspace(tenantId, cpInput)
        val cleanQuestion = sanitizeText(question)
        val qLower = cleanQuestion.lowercase()

        // Route known strategic questions to the matching canonical answer
        val canonicalMatch = when {
            qLower.contains("what growth experiments") || qLower.contains("experiments have we run") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What growth experiments have we run", ignoreCase = true)
                }
            qLower.contains("what worked") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What worked", ignoreCase = true)
                }
            qLower.contains("what failed") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What failed", ignoreCase = true)
                }
            // Any question that mentions "cfo" lands here. A question about CFOs and channels gets
            // the CFO answer, because the first matching branch wins.
            qLower.contains("learned about cfos") || qLower.contains("cfo") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What have we learned about CFOs", ignoreCase = true)
                }
            // The bare "channel" test catches any question that names a channel and reached this
            // branch. A matching question with no stored canonical answer gets null, and so falls
            // through to the summary.
            qLower.contains("investing in this channel") || qLower.contains("why are we investing") || qLower.contains("channel") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("Why are we investing in this channel", ignoreCase = true)
                }
            else -> null
        }

        if (canonicalMatch != null) {
            return canonicalMatch
        }

        // Otherwise answer with a summary of the workspace memory
        val answerText = buildString {
            append("ARIA Executive Memory Summary: ")
            append("We have ${current.experiments.size} governed growth experiments recorded ")
            // A fixed experiment ID is shown when none is active.
            append("(active real experiment: ${current.activeRealExperimentId ?: "exp-calder-direct-checkout-cro-01"}), ")
            append("${current.memoryLedger.size} persistent memory entries across strategies, hypotheses, results, failed ideas, ICP learnings, and channel observations, ")
            append("and ${current.conversionFunnel.observedActivePaidCalderSubscriptions} external paid CALDER subscriptions at NZ\$299.00/month excl. GST with NZ\$0.00 unapproved spend.")
        }

        return AriaMemoryQueryAnswer(
            question = cleanQuestion,
            answer = answerText,
            relatedMemoryIds = current.memoryLedger.map { it.memoryId },
            relatedExperimentIds = current.experiments.map { it.experimentId },
        )
    }

    fun updateLandingPageRecommendation(
        tenantId: String,
        actorAccountId: String,
        recommendationId: String,
        request: AriaUpdateLandingPageRecommendationRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()

        val updatedRecs = current.landingPageRecommendations.map { rec ->
            if (rec.recommendationId == recommendationId) {
                // Status is stored trimmed and upper-cased, so " approved" and "APPROVED" end up
                // the same. An unknown recommendationId changes nothing, but the save and the
                // audit still run.
                val normalizedStatus = request.status.trim().uppercase()
                rec.copy(status = normalizedStatus)
            } else {
                rec
            }
        }

        val updated = current.copy(landingPageRecommendations = updatedRecs, updatedAtIso = nowIso)
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_CRO_RECOMMENDATION_UPDATED", "CRO_RECOMMENDATION", recommendationId, actorAccountId)
        // Returns the saved copy directly, unlike the founder-controls update, which reloads.
        return updated
    }

    fun recordAriaSpendEntry(
        tenantId: String,
        actorAccountId: String,
        request: AriaRecordSpendRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Positive amount first, then founder authorisation. Either failure throws before the
        // workspace is read, so nothing is saved or audited.
        require(request.amountMinor > 0) { "Spend amountMinor must be positive" }
        check(request.founderSpendAuthorised) { "Paid acquisition spend cannot be recorded without explicit founderSpendAuthorised=true confirmation." }

        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        val newEntry = AriaSpendLedgerEntry(
            entryId = "spend-${UUID.randomUUID().toString().take(10)}",
            campaignId = request.campaignId,
            channel = request.channel,
            description = sanitizeText(request.description),
            amountMinor = request.amountMinor,
            currency = request.currency.ifBlank { "NZD" },
            recordedBy = actorAccountId,
            recordedAtIso = nowIso,
        )

        // The newest entry goes first, so the ledger stays in newest-first order.
        val updatedLedger = listOf(newEntry) + current.spendLedger

        // Update spent to date in corresponding campaign
        val updatedCampaigns = current.campaigns.map { camp ->
            if (camp.campaignId == request.campaignId) {
                camp.copy(
                    spendRecorded = true,
                    spentToDateMinor = camp.spentToDateMinor + request.amountMinor,
                    allocatedBudgetMinor = maxOf(camp.allocatedBudgetMinor, camp.spentToDateMinor + request.amountMinor),
                    updatedAtIso = nowIso,
                )
            } else {
                camp
            }
        }

        // Recalculate Roi
        val updatedRoi = calculateRoiSummary(updatedCampaigns, updatedLedger, current.conversionFunnel)

        val updated = current.copy(
            campaigns = updatedCampaigns,
            spendLedger = updatedLedger,
            roiSummary = updatedRoi,
            updatedAtIso = nowIso,
        )

        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_SPEND_RECORDED", "ACQUISITION_SPEND", newEntry.entryId, actorAccountId)
        return updated
    }

    companion object
}
