package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    private val json: Json,
) {
    companion object {
    }

    // ARIA records the outcome of an experiment and updates its workspace, memory and audit trail
    fun evaluateAriaExperiment(
        tenantId: String,
        actorAccountId: String,
        request: AriaEvaluateExperimentRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        val current = ariaWorkspace(tenantId, cpInput)
        val normalizedDecision = request.decision.trim().uppercase()

        // Checked after trimming and uppercasing, so " scale " passes as SCALE; the raw value is
        // echoed in the error so the caller sees what was sent.
        if (normalizedDecision !in setOf("SCALE", "CONTINUE", "MODIFY", "STOP")) {
            throw IllegalArgumentException("Experiment decision must be one of SCALE, CONTINUE, MODIFY, or STOP (received: ${request.decision})")
        }
        // Only negative values are rejected; zero samples are allowed, and conversions are not
        // checked against sample size here.
        if (request.observedSampleSizeA < 0 || request.observedSampleSizeB < 0 ||
            request.observedConversionsA < 0 || request.observedConversionsB < 0) {
            throw IllegalArgumentException("Observed sample sizes and conversions cannot be negative")
        }

        // Only experiments already in the current workspace can be decided; the id must match
        // exactly.
        val target = current.experiments.find { it.experimentId == request.experimentId }
            ?: throw IllegalArgumentException("Experiment ${request.experimentId} not found")

        val nowIso = clock().toString()
        val cleanResult = sanitizeText(request.resultSummary)
        val cleanLearning = sanitizeText(request.learning)

        // Checked after sanitizing, so input that sanitizes to nothing is treated as missing, just
        // like a blank string.
        if (cleanResult.isEmpty() || cleanLearning.isEmpty()) {
            throw IllegalArgumentException("Both resultSummary and learning are required when recording an experiment decision.")
        }

        val updatedExp = target.copy(
            observedSampleSizeA = request.observedSampleSizeA,
            observedSampleSizeB = request.observedSampleSizeB,
            observedConversionsA = request.observedConversionsA,
            observedConversionsB = request.observedConversionsB,
            resultSummary = cleanResult,
            decision = normalizedDecision,
            learning = cleanLearning,
            status = when (normalizedDecision) {
                "MODIFY" -> "MODIFIED_ITERATION_ACTIVE"
                "STOP" -> "STOPPED_LEARNING_RECORDED"
                "SCALE" -> "SCALED_ACTIVE"
                "CONTINUE" -> "EXECUTED_OBSERVING_SIGNAL"
                else -> target.status
            },
            decisionSummary = "${normalizedDecision}: $cleanResult",
        )

        val updatedExperiments = current.experiments.map {
            if (it.experimentId == target.experimentId) updatedExp else it
        }

        // STOP is filed as a failed idea and also gets a do-not-repeat rule naming the hypothesis
        // and channel; every other decision is a plain decision entry.
        val memoryCategory = if (normalizedDecision == "STOP") "FAILED_IDEA" else "DECISION"
        // Only the first 8 hex characters of a random UUID are kept, so ids are short but are not
        // checked against existing entries.
        val memoryId = "mem-dec-${UUID.randomUUID().toString().take(8)}"
        val newMemory = AriaMemoryLearningEntry(
            memoryId = memoryId,
            category = memoryCategory,
            sourceName = target.name,
            title = "Experiment Decision [$normalizedDecision]: ${target.name}",
            summary = "Result: $cleanResult. Learning: $cleanLearning",
            sourceReferences = listOf("aria://experiments/${target.experimentId}"),
            nextStrategyInfluence = request.strategyUpdateNote?.let { sanitizeText(it) }?.ifEmpty { null }
                ?: "Updated ARIA experiment state to ${updatedExp.status} with decision $normalizedDecision.",
            doNotRepeatRule = if (normalizedDecision == "STOP") {
                "Do not repeat hypothesis '${target.hypothesis}' on channel '${target.channel}' without a material modification."
            } else null,
            createdAt = nowIso,
        )

        // The newest entry goes first; canonical answers are rebuilt from the updated memory and
        // experiments so they never lag this decision.
        val updatedMemory = listOf(newMemory) + current.memoryLedger
        val updated = current.copy(
            growthStrategySummary = request.strategyUpdateNote?.takeIf { it.isNotBlank() }?.let { sanitizeText(it) } ?: current.growthStrategySummary,
            experiments = updatedExperiments,
            memoryLedger = updatedMemory,
            canonicalMemoryAnswers = buildCanonicalMemoryAnswers(updatedMemory, updatedExperiments, current.icpSegments, current.opportunities),
            updatedAt = nowIso,
        )

        // The workspace is saved before the company fact and audit entry are written; if either of
        // those throws, the decision stays persisted without its fact or audit record.
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)

        // Feed the experiment decision into company memory
        val factId = "fact-aria-exp-${target.experimentId}-$tenantId"
        // Keyed by experiment id and tenant with no random part, so a later decision on the same
        // experiment reuses this fact id; the payload is the full updated experiment, serialized
        // after its status and observed counts are set.
        recordCompanyFact(tenantId, factId, "GROWTH_EXPERIMENT_MEMORY", json.encodeToString(AriaCampaignExperiment.serializer(), updatedExp), nowIso)

        // Audit trail for the decision
        recordCommercialAudit(
            tenantId = tenantId,
            eventType = "ARIA_EXPERIMENT_DECIDED_$normalizedDecision",
            aggregateType = "GROWTH_EXPERIMENT",
            aggregateId = target.experimentId,
            actorAccountId = actorAccountId,
        )

        // The workspace is read back rather than returning the local copy, so the caller sees what
        // the store holds after the save.
        return ariaWorkspace(tenantId, cpInput)
    }

    fun commissionExecutiveFromAria(
        tenantId: String,
        actorAccountId: String,
        request: AriaCommissionExecutiveRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        val current = ariaWorkspace(tenantId, cpInput)
        val targetExec = request.toExecutiveId.trim().lowercase()

        // Matching is case-insensitive after trimming, and the stored executive id is always the
        // lowercase form.
        if (targetExec !in setOf("ezra", "calder", "rhys", "juno")) {
            throw IllegalArgumentException("ARIA can only commission canonical commercial/financial executives: ezra, calder, rhys, or juno (received: ${request.toExecutiveId})")
        }

        val cleanDirective = sanitizeText(request.directive)
        if (cleanDirective.isEmpty()) throw IllegalArgumentException("Commission directive must not be blank")

        val nowIso = clock().toString()
        val commissionId = "comm-aria-$targetExec-${UUID.randomUUID().toString().take(8)}"

        // The else branch is only reached for "juno", because the set check above rejects every
        // other value.
        val (title, boundaryRule, defaultDeliverable, responseSummary, status) = when (targetExec) {
            "ezra" -> FiveTuple(
                "EZRA | Chief Brand Officer",
                "EZRA owns brand, public narrative, editorial strategy, social creative, and LinkedIn publishing. ARIA owns the campaign growth objective and outcome measurement.",
                "Quality-audited campaign creative brief and LinkedIn post variants with UTM conversion routing.",
                "EZRA accepted the growth brief, linked 6-gate quality-audited creative assets, and holds live LinkedIn API publication at EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL.",
                "DELIVERED_CREATIVE_PREPARED_WAITING_LINKEDIN_APPROVAL",
            )
            "calder" -> FiveTuple(
                "CALDER | Chief Financial Officer",
                "CALDER owns canonical financial truth, budgets, unit economics, and commercial financial evidence. ARIA never invents economics.",
                "Unit economics verification, CAC ceiling enforcement, and Revolut Live NZ\$299.00/month excl. GST margin validation.",
                "CALDER verified canonical pricing (NZ\$299.00/month excl. GST; NZ\$343.85/month incl. 15% NZ GST), \$0.00 unapproved paid spend ceiling, and truthful CAC calculation rules.",
                "VERIFIED_BY_CALDER",
            )
            "rhys" -> FiveTuple(
                "RHYS | Chief Revenue Officer",
                "ARIA owns demand generation and prospect qualification up to QUALIFIED; RHYS owns active opportunities, sales conversations, pipeline, and deal progression.",
                "Governed sales progression and founder-reviewed outreach execution for qualified NZ SME accounts.",
                "RHYS accepted the qualified demand handoff contract across COLTER's real commercial pipeline (Acme Group Limited in COMMITTED on PO ACME-001 at NZ\$2,875.00 incl. GST, plus ORION-researched NZ SME accounts Northwind Eateries, Harbourline Software, Kauri Apparel, and Tidewater Realty).",
                "HANDOFF_CONTRACT_RECORDED",
            )
            else -> FiveTuple(
                "JUNO | Chief Community Officer",
                "JUNO owns ongoing audience/community interaction, replies, relationships, and advocacy. ARIA identifies engaged segments and commissions JUNO.",
                "Community engagement and relationship follow-up playbook for repeat-engaging NZ finance and founder audiences.",
                "JUNO recorded the community interaction commission contract to steward repeat-engaging founder and CFO conversations once social and community threads activate.",
                "HANDOFF_CONTRACT_RECORDED",
            )
        }

        val commission = AriaExecutiveCommissionRecord(
            commissionId = commissionId,
            fromExecutiveId = "aria",
            toExecutiveId = targetExec,
            targetExecutiveTitle = title,
            directive = cleanDirective,
            contextSummary = sanitizeText(request.contextSummary).ifEmpty { "Commissioned under ARIA Chief Growth Officer operating loop for tenant $tenantId." },
            expectedDeliverable = sanitizeText(request.expectedDeliverable).ifEmpty { defaultDeliverable },
            boundaryRule = boundaryRule,
            relatedOpportunityId = request.relatedOpportunityId,
            relatedExperimentId = request.relatedExperimentId,
            commissionStatus = status,
            responseSummary = responseSummary,
            createdAt = nowIso,
            updatedAt = nowIso,
        )

        // The newest commission is placed first, ahead of earlier ones.
        val updatedCommissions = listOf(commission) + current.executiveCommissions
        val updated = current.copy(
            executiveCommissions = updatedCommissions,
            updatedAt = nowIso,
        )

        // The ARIA workspace is saved before the collaboration state; a failure between the two
        // leaves a commission with no matching handoff.
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)

        // Append this outbound commission to the cross-executive collaboration state
        val collab = collaborationState(tenantId, cpInput)
        // The handoff reuses the commission id, so the two records can be joined; the subject is
        // cut to at most 120 characters of the directive.
        val handoff = CrossExecutiveHandoffRecord(
            handoffId = commissionId,
            fromExecutiveId = "aria",
            toExecutiveId = targetExec,
            subject = cleanDirective.take(120),
            sourceReference = "aria://commissions/$commissionId",
            status = status,
            acceptanceNote = responseSummary,
            createdAt = nowIso,
        )
        // The handoff is prepended to the collaboration state that was read above, then saved
        // under its own state key, separate from the ARIA workspace.
        val collabState = collab.copy(handoffs = listOf(handoff) + collab.handoffs, updatedAt = nowIso)
        saveDecisionState(tenantId, "ezra-aria-calder-collab-state", "collab-ws", collabState)

        // Audit trail for the commission
        recordCommercialAudit(
            tenantId = tenantId,
            eventType = "ARIA_EXECUTIVE_COMMISSIONED_${targetExec.uppercase()}",
            aggregateType = "EXECUTIVE_COMMISSION",
            aggregateId = commissionId,
            actorAccountId = actorAccountId,
        )

        return ariaWorkspace(tenantId, cpInput)
    }

}
