package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    internal val json: Json,
) {
    companion object {
    }

    // Registers a new growth experiment in the ARIA workspace: checks Founder Control limits,
    // screens the channel and hypothesis, applies defaults, saves the workspace and records
    // an audit entry.
    fun createAriaExperiment(
        tenantId: String,
        actorAccountId: String,
        request: AriaCreateExperimentRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        val current = ariaWorkspace(tenantId, cpInput)
        val controls = current.founderControls ?: defaultFounderControlPolicy(clock().toString())
        if (controls.emergencyPauseActive) {
            error("ARIA experimentation is currently paused by Founder Control emergencyPauseActive=true.")
        }

        // A blank channel falls back to the website funnel before screening, so the default
        // channel is itself checked against the prohibited list.
        val cleanChannel = request.channel.trim().ifEmpty { "WEBSITE_CONVERSION_FUNNEL" }
        val upperChannel = cleanChannel.uppercase()
        val prohibitedMatch = controls.prohibitedChannelsAndTactics.firstOrNull { prohibited ->
            upperChannel.contains(prohibited) || request.action.uppercase().contains(prohibited)
        }
        if (prohibitedMatch != null) {
            // Matching is substring-based against both the uppercased channel and the uppercased
            // action, so a prohibited entry only matches if it is itself uppercase; the first
            // match in list order is the one reported.
            require(false) { "Cannot create experiment using prohibited channel or tactic (${prohibitedMatch})." }
        }

        // Spend is only checked above the routine-autonomy cap, and even then it is rejected only
        // when founder approval is required and the cost also exceeds the approved ceiling; with
        // approval not required, any cost passes.
        if (request.costMinor > controls.boundedAutonomyMaxRoutineExperimentCostMinor) {
            if (controls.founderApprovalRequiredForSpend && request.costMinor > controls.approvedPaidSpendCeilingMinor) {
                require(false) { "Experiment cost (${request.costMinor} minor units) exceeds Founder Control approved paid spend ceiling (${controls.approvedPaidSpendCeilingMinor}). Explicit founder spend approval is required." }
            }
        }

        val cleanHypothesis = sanitizeText(request.hypothesis)
        if (cleanHypothesis.isEmpty()) {
            require(false) { "Experiment hypothesis is required" }
        }

        // Repetition is blocked only when all three hold: an earlier experiment was decided STOP
        // and matches on both sanitized hypothesis and trimmed channel, ignoring case. Changing
        // either one is enough to pass.
        val historicalFailureMatch = current.experiments.firstOrNull { existing ->
            existing.decision.equals("STOP", ignoreCase = true) &&
                existing.hypothesis.equals(cleanHypothesis, ignoreCase = true) &&
                existing.channel.equals(cleanChannel, ignoreCase = true)
        }
        if (historicalFailureMatch != null && !request.allowMaterialModificationOfStoppedHypothesis) {
            error("Historical experiment memory blocked repetition: experiment '${historicalFailureMatch.experimentId}' with the same hypothesis and channel was already decided as STOP (${historicalFailureMatch.learning}). Modify the hypothesis/channel or set allowMaterialModificationOfStoppedHypothesis=true.")
        }

        val nowIso = clock().toString()
        val experimentIdPrefix = "exp-"
        // The id keeps only the first 10 characters of a random UUID, which is the first hex group
        // plus a dash and one more hex digit, e.g. "exp-1a2b3c4d-5".
        val experimentId = experimentIdPrefix + UUID.randomUUID().toString().take(10)
        val newExperiment = AriaCampaignExperiment(
            experimentId = experimentId,
            campaignId = request.campaignId.trim().ifEmpty { "camp-calder-nz-launch-2026" },
            name = sanitizeText(request.name),
            hypothesis = cleanHypothesis,
            audience = sanitizeText(request.audience).ifEmpty { "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)" },
            channel = cleanChannel,
            action = sanitizeText(request.action).ifEmpty { "Execute conversion or acquisition test against baseline funnel telemetry." },
            ownerExecutive = request.ownerExecutive.trim().lowercase().ifEmpty { "aria" },
            startDate = request.startDate.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).toString() },
            endOrReviewPoint = request.endOrReviewPoint.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).plusDays(14).toString() },
            baseline = sanitizeText(request.baseline).ifEmpty { "Control Plane baseline: ${current.conversionFunnel.observedApprovedCompanyRegistrations} registrations, ${current.conversionFunnel.observedCheckoutSessionsInitiated} checkouts, ${current.conversionFunnel.observedActivePaidCalderSubscriptions} paid subscriptions." },
            variantA = sanitizeText(request.variantA),
            variantB = sanitizeText(request.variantB),
            primaryMetric = request.primaryMetric.trim().ifEmpty { "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE" },
            secondaryMetrics = request.secondaryMetrics.ifEmpty { listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE") },
            costSummary = sanitizeText(request.costSummary).ifEmpty { "NZ$0.00 (Zero-cash discipline)" },
            costMinor = request.costMinor,
            minimumSampleSize = request.minimumSampleSize.coerceAtLeast(10),
            observedImpressions = 0,
            observedRegistrations = 0,
            observedCheckouts = 0,
            observedPaidSubscriptions = 0,
            currentDataSummary = "Experiment defined and baseline recorded; awaiting live traffic observation.",
            decision = "CONTINUE",
            decisionRationale = "Hypothesis registered in ARIA experiment system with explicit baseline and zero-fabrication guardrails.",
            statusBadge = "READY_AWAITING_TRAFFIC",
            dataQualityBadge = "NO_FABRICATED_DATA_AWAITING_REAL_TRAFFIC",
            capturedAt = nowIso,
        )

        // New experiments and memory entries are prepended, so both lists stay newest first.
        val updatedExperiments = listOf(newExperiment) + current.experiments
        val newMemoryEntry = AriaMemoryLearningEntry(
            memoryId = "mem-exp-" + experimentId.takeLast(8),
            category = "EXPERIMENT",
            assetName = newExperiment.name,
            outcome = "Experiment Registered: ${newExperiment.name} (${newExperiment.channel})",
            observedDetail = "Hypothesis: ${newExperiment.hypothesis}. Baseline: ${newExperiment.baseline}. Primary metric: ${newExperiment.primaryMetric}.",
            evidenceRefs = listOf("aria://experiments/$experimentId"),
            rubricAdjustment = "Added to active experiment backlog under ${newExperiment.ownerExecutive.uppercase()} ownership.",
            lastUpdatedAt = nowIso,
        )

        val updatedMemoryLedger = listOf(newMemoryEntry) + current.memoryLedger

        val updatedState = current.copy(
            experiments = updatedExperiments,
            memoryLedger = updatedMemoryLedger,
            canonicalMemoryAnswers = buildCanonicalMemoryAnswers(updatedMemoryLedger, updatedExperiments, current.icpSegments, current.opportunities),
            capturedAt = nowIso,
        )
        val executiveInstanceId = "aria-growth-portal-state"
        val payloadJson = json.encodeToString(updatedState)
        val savedAt = clock().toString()
        // The whole workspace is stored as one JSON payload keyed by tenant, so this write
        // replaces the previous state rather than appending.
        database.transaction {
            decisionStateQueries.upsertState(
                tenant_id = tenantId,
                decision_id = "aria-ws-$tenantId",
                executive_instance_id = executiveInstanceId,
                captured_at = savedAt,
                payload_json = payloadJson,
            )
        }
        // The audit entry is written after the transaction commits; if auditing fails, the saved
        // experiment remains.
        recordCommercialAudit(tenantId, "ARIA_EXPERIMENT_CREATED", "GROWTH_EXPERIMENT", experimentId, actorAccountId)
        // The workspace is reloaded rather than returning updatedState, so callers see what was
        // read back from storage.
        return ariaWorkspace(tenantId, cpInput)
    }

}
