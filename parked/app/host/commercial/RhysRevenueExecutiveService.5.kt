package app.host.commercial

import java.time.Instant
import java.util.UUID
import kotlin.math.roundToLong

class RhysRevenueExecutiveService {
    private val clock: () -> Instant = { Instant.now() }

    /**
     * Synchronized so that the load, validate and save sequence for one service instance is not
     * interleaved with another transition.
     */
    @Synchronized
    fun transitionOpportunityStage(tenantId: String, opportunityId: String, request: RhysTransitionStageRequest, actorId: String): RhysOpportunity {
        val normalizedTenant = requireValidTenant(tenantId)
        val nowIso = clock().toString()
        val existing = loadOpportunities(normalizedTenant).firstOrNull { it.opportunityId == opportunityId.trim() }
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity $opportunityId not found in tenant $normalizedTenant", 404)

        if (request.reason.isBlank()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Stage transition reason is required")
        if (request.toStage == RhysPipelineStage.LOST && request.winLossReason.isNullOrBlank()) {
            throw RhysRevenueValidationException("LOSS_REASON_REQUIRED", "Transitioning to LOST requires a structured winLossReason")
        }

        // Open stages may not move forward more than two steps at once
        if (!request.toStage.isClosed() && !existing.stage.isClosed()) {
            // Negative distances pass this check, so moving backward any number of open stages is
            // allowed; only a forward jump of three or more is refused.
            val distance = request.toStage.orderIndex - existing.stage.orderIndex
            if (distance > 2) throw RhysRevenueValidationException("INVALID_STAGE_TRANSITION", "Cannot jump directly from ${existing.stage} to ${request.toStage} without intermediate pipeline governance")
        }

        // Cannot advance to WON directly from early stages
        if (request.toStage == RhysPipelineStage.WON) {
            // WON is in the set, so re-marking an already won opportunity as WON is accepted.
            val validSourceStages = setOf(RhysPipelineStage.NEGOTIATION, RhysPipelineStage.COMMITTED, RhysPipelineStage.WON)
            if (existing.stage !in validSourceStages) {
                throw RhysRevenueValidationException("INVALID_STAGE_TRANSITION", "Cannot transition directly from ${existing.stage} to WON before Negotiation or Committed stage")
            }
        }

        val account = loadAccounts(normalizedTenant).find { it.accountId == existing.accountId }
        val contacts = loadContacts(normalizedTenant).filter { it.accountId == existing.accountId }

        val newProbability = request.toStage.defaultProbabilityPct
        val amount = existing.amountMinor
        // Weighted amount uses the target stage's default probability and rounds half up, e.g.
        // 12345 minor units at 35% gives 4320.75, stored as 4321.
        val newWeighted = (amount.toDouble() * newProbability / 100.0).roundToLong()
        val finalNextStep = request.nextStep?.trim()?.takeIf { it.isNotEmpty() } ?: existing.nextStep

        // Without the account, the previous qualification score is carried over rather than
        // recomputed.
        val qualScore = if (account != null) {
            computeQualificationScore(account, contacts.size, existing.economicBuyerContactId != null, finalNextStep != null, request.toStage)
        } else {
            existing.qualificationScore
        }

        val riskScore = computeOpportunityRiskScore(
            request.toStage, existing.economicBuyerContactId != null, contacts.size, finalNextStep != null, nowIso, nowIso
        )
        // Health falls by half the risk score and never goes below 10, e.g. risk 50 gives 75 and
        // risk 190 gives 10.
        val healthScore = (100 - (riskScore / 2)).coerceIn(10, 100)

        val resolvedNextStepDueAt = request.nextStepDueAt?.trim()?.takeIf { it.isNotEmpty() } ?: existing.nextStepDueAt
        val resolvedWinLossReason = request.winLossReason?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (request.toStage.isClosed()) request.reason.trim() else existing.winLossReason
        val resolvedCompetitor = request.competitor?.trim()?.takeIf { it.isNotEmpty() } ?: existing.competitor
        val resolvedLessonLearned = request.lessonLearned?.trim()?.takeIf { it.isNotEmpty() } ?: existing.lessonLearned

        val updatedOpp = existing.copy(
            stage = request.toStage,
            probabilityPct = newProbability,
            weightedAmountMinor = newWeighted,
            qualificationScore = qualScore,
            riskScore = riskScore,
            healthScore = healthScore,
            nextStep = finalNextStep,
            nextStepDueAt = resolvedNextStepDueAt,
            winLossReason = resolvedWinLossReason,
            competitor = resolvedCompetitor,
            lessonLearned = resolvedLessonLearned,
            stageEnteredAt = nowIso,
            lastActivityAt = nowIso,
            updatedAt = nowIso
        )

        saveOpportunity(updatedOpp)

        val recordId = "tr-${UUID.randomUUID().toString().take(8)}"
        // A blank actor is stored as "founder" in the transition record, but the audit entry and
        // signal recompute get the raw actorId.
        val actor = actorId.takeIf { it.isNotBlank() } ?: "founder"
        saveStageTransition(RhysStageTransitionRecord(recordId, normalizedTenant, updatedOpp.opportunityId, existing.stage, updatedOpp.stage, actor, request.reason.trim(), updatedOpp.stage.entryCriteria, nowIso))

        recordAudit(normalizedTenant, "RHYS_OPPORTUNITY_STAGE_TRANSITIONED", "RHYS_OPPORTUNITY", updatedOpp.opportunityId, mapOf("opportunityId" to updatedOpp.opportunityId, "fromStage" to existing.stage.name, "toStage" to updatedOpp.stage.name, "reason" to request.reason.trim(), "actorId" to actorId), nowIso)

        // Runs after the opportunity and transition are saved so signals see the new stage; it
        // executes inside the same synchronized call.
        recomputeSignalsAndActionsInternal(normalizedTenant, RhysDataMode.LIVE, actorId, nowIso)

        return updatedOpp
    }

}
