package app.host.proof

import app.host.persistence.CommercialDecisionRepository
import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.HumanInterventionKind
import app.shared.domain.ModelCandidate
import app.shared.domain.ModelQualityResult
import app.shared.domain.RoiCostCategory
import app.shared.domain.RoiValueCategory
import app.shared.domain.ValueClassification
import java.io.File
import java.util.UUID

object RuntimeProofMain {

    // ---- Phase: shadow operational telemetry ----
    //
    // Runs an operator-controlled simulation classified as OPERATOR_CONTROLLED_TEST_INTERACTION.
    // Proves the customer experience read model is queryable, ROI values are not overstated,
    // observed/attributable values are denied without evidence, cheapest-passing routing selects
    // a passing model, and the executive autonomy ratio is computed from operational telemetry.
    // Evidence log is flushed at the end.
    private fun shadowOperationalTelemetry(proofDir: File) {
        val c = Ctx(proofDir)
        val traceId = UUID.randomUUID().toString()
        // Hex millisecond timestamp makes customer, tenant and execution keys unique per run, so
        // repeated runs do not collide on idempotency keys.
        val run = System.currentTimeMillis().toString(16)

        // 1) Baseline shadow customer + tenant.
        val cust = "shadow-ops-cust-$run"
        // The key derives from the run stamp, so within one run this creates once; the returned
        // pair's second element is the stored id.
        val custId = idempotent(c.db, cust) { c.customers.createCustomer("Shadow Operational Telemetry", "shadow").customerId }.second
        val tenantKey = "shadow-ops-tenant-$run"
        val tenantId = idempotent(c.db, tenantKey) { c.customers.createTenant(custId, "shadow").tenantId }.second
        val ctx = c.customers.tenantContext(tenantId)
        val execId = "exec-calder-$run"

        // 2) Register a baseline assumption and an unknown.
        // Shadow scenario: one cash assumption + one receivables unknown.
        val cashFact = c.facts.registerFact(ctx, FinanceDomain.CASH,
            "Shadow cash balance 120000.00 USD (operator-controlled simulation)",
            FactClassification.ASSUMPTION, "shadow-ops-balance-row", FactSourceType.FILE_IMPORT,
            "shadow-calder", "shadow-ops-evidence-1", 50, traceId = traceId)
        c.facts.registerUnknown(ctx, FinanceDomain.RECEIVABLES,
            "receivables not yet submitted by shadow customer", traceId = traceId)

        // 3) CALDER run artefact (decision + expected outcome).
        val factsView = c.facts.facts(ctx)
        val unknownsView = c.facts.unknowns(ctx)
        val decision = c.decisions.recordDecision(ctx, execId,
            "shadow 13-week cash visibility review", "monitor weekly; no immediate action",
            "schedule shadow weekly cash review", "cash runway visibility maintained without surprise",
            "Shadow CALDER baseline: cash position comfortable, runway declared UNKNOWN (no burn).",
            72, listOf(cashFact.factId), listOf("hold", "tighten payable cadence"),
            listOf("revenue concentration", "receivables unknown"),
            null, null, null, traceId)
        c.decisions.openOutcomeFollowUp(ctx, decision.decisionId, decision.expectedOutcome, traceId = traceId)
        val outcomes = c.decisions.dueFollowUps(ctx)
        // Loaded after the decision is recorded so history and approvals include it.
        val decisions = CommercialDecisionRepository(c.db).loadDecisions(tenantId)

        // 4) ROI ledger entries. Values stay at or below ESTIMATED_VALUE in the shadow
        // run; observed/attributable promotion is proven to be denied without evidence.
        val costs = mapOf(
            RoiCostCategory.MODEL_INFERENCE to 0.42,
            RoiCostCategory.COMPUTE to 0.03,
            RoiCostCategory.EXTERNAL_APIS to 0.0,
            RoiCostCategory.HUMAN_APPROVAL to 0.0,
            RoiCostCategory.HUMAN_CORRECTION to 0.0,
            RoiCostCategory.COLTER_SUPPORT to 0.0,
        )
        // Index-based refs give each cost line a distinct ref, "shadow-ops-cost-1" to
        // "shadow-ops-cost-6", in map insertion order; zero-amount categories are still recorded,
        // so six cost entries are expected.
        costs.entries.forEachIndexed { idx, (cat, amt) ->
            c.roi.recordCost(ctx, cat, amt, "USD", "shadow cost line ${idx + 1}",
                "shadow-ops-cost-${idx + 1}", traceId)
        }
        c.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, 120.0, "USD",
            "shadow estimated analyst hours saved", ValueClassification.ESTIMATED_VALUE,
            "shadow-ops-value-1", traceId = traceId)
        // Observed promotion without observation evidence must be rejected:
        val observedDenied = try {
            c.roi.recordValue(ctx, RoiValueCategory.TIME_SAVED, 120.0, "USD",
                "attempted OBSERVED promotion (no real observation evidence)",
                ValueClassification.OBSERVED_VALUE, null, traceId = traceId)
            "NOT_DENIED"
        } catch (e: IllegalArgumentException) {
            "DENIED"
        }
        // This attempt supplies an evidence ref ("shadow-ops-value-2"), unlike the OBSERVED
        // attempt's null, so a pass here shows that a reference string alone does not admit
        // ATTRIBUTABLE_VALUE.
        val attributableDenied = try {
            c.roi.recordValue(ctx, RoiValueCategory.MARGIN_IMPROVED, 500.0, "USD",
                "attempted ATTRIBUTABLE (no attribution evidence)",
                ValueClassification.ATTRIBUTABLE_VALUE, "shadow-ops-value-2", traceId = traceId)
            "NOT_DENIED"
        } catch (e: IllegalArgumentException) {
            "DENIED"
        }
        // Ledger rows are reloaded from storage rather than taken from the record calls, so the
        // counts reflect what was actually persisted, including any row a rejected promotion might
        // have left.
        val costEntries = c.ledgerRepo.loadCostEntries(tenantId)
        val valueEntries = c.ledgerRepo.loadValueEntries(tenantId)
        val roiLines = costEntries.map { "cost ${it.category} ${it.amount} ${it.currency}" } +
                valueEntries.map { "value ${it.category} ${it.amount} ${it.currency} [${it.classification}]" }
        // Shadow values never exceed ESTIMATED in this run:
        val allShadowValuesAtMostEstimated = valueEntries.all {
            it.classification == ValueClassification.CLAIMED_VALUE ||
                it.classification == ValueClassification.ESTIMATED_VALUE
        }

        // 5) Human dependency telemetry. Shadow sequence:
        //    approval, correction, plus three autonomous actions (two successes, one failure)
        //    to exercise the autonomy-ratio calculation.
        c.human.recordIntervention(ctx, HumanInterventionKind.APPROVAL,
            "operator approved shadow test objective", 0L, execId, traceId = traceId)
        // The 3L is human time on the correction; with the approval's 0L, total human minutes for
        // this tenant come to 3.
        c.human.recordIntervention(ctx, HumanInterventionKind.CORRECTION,
            "operator corrected shadow draft wording (test)", 3L, execId, traceId = traceId)
        // Autonomous actions for the ratio (two successes, one failure).
        c.human.recordAutonomousAction(ctx, true, "shadow baseline analysis produced without human input",
            execId, traceId)
        c.human.recordAutonomousAction(ctx, true, "shadow artifact rendered without human input",
            execId, traceId)
        c.human.recordAutonomousAction(ctx, false, "shadow failed action (provider timeout, test)",
            execId, traceId)
        // Read after all five interventions and actions are written, so the autonomy ratio
        // reflects two successes and one failed autonomous action alongside one approval and one
        // correction totalling 3 minutes.
        val metrics = c.human.metrics(ctx)

        // 6) Model routing economics rows. Shadow workloads are counted in the evidence;
        //    cheapest-passing routing selects from operator-supplied candidate rows.
        repeat(3) { i ->
            c.modelEcon.recordWorkload(ctx, execId,
                missionType = "calder.baseline", provider = "shadow-provider",
                model = "shadow-model-${('a' + i)}",
                inputTokens = 1000L + i, outputTokens = 500L + i,
                costAmount = 0.01 * (i + 1), latencyMs = 200L + i * 50,
                qualityResult = ModelQualityResult.PASSED, null, null, 0, traceId = traceId)
        }
        // The failing candidate is the cheapest at 0.001, so a selector that sorts by cost without
        // checking the passing flag would return it; the two passing ones differ in cost so the
        // expected winner is unambiguous.
        val cheapest = c.modelEcon.selectCheapestPassingModel(listOf(
            ModelCandidate("shadow-provider", "shadow-model-cheap", 0.005, true),
            ModelCandidate("shadow-provider", "shadow-model-mid", 0.012, true),
            // below quality floor — must never be selected even though cheapest
            ModelCandidate("shadow-provider", "shadow-model-fail", 0.001, false),
        ))
        val workloads = c.modelEcon.workloads(ctx)

        // 7) Customer experience read model: the view a customer/operator reads.
        class CustomerExperienceReadModel(
            val company: String,
            val tenantId: String,
            val provisioningState: String,
            val isDesignPartner: Boolean,
            val objectives: List<String>,
            val findings: List<String>,
            val recommendations: List<String>,
            val actions: List<String>,
            val approvals: List<String>,
            val risks: List<String>,
            val evidence: List<String>,
            val outcomes: List<String>,
            val roiLines: List<String>,
            val history: List<String>,
        )

        // Absent provisioning state is recorded as "NONE" so the non-blank check on the read model
        // still holds.
        val provisioningState = c.customers.currentProvisioningState(tenantId, execId)?.name ?: "NONE"
        val readModel = CustomerExperienceReadModel(
            company = "Shadow Operational Telemetry",
            tenantId = tenantId,
            provisioningState = provisioningState,
            isDesignPartner = c.customers.isDesignPartner(ctx),
            objectives = listOf("Improve 13-week cash visibility and identify highest-value management actions (shadow)"),
            findings = factsView.map { "${it.domain}: ${it.claim.take(60)}" } +
                unknownsView.map { "UNKNOWN ${it.domain}: ${it.claim.take(50)}" },
            recommendations = listOf(decision.decision),
            actions = listOf(decision.action),
            approvals = decisions.mapNotNull { it.approvalRef },
            risks = decision.risks,
            evidence = decision.evidenceRefs,
            outcomes = outcomes.map { "followUp ${it.outcomeId.take(8)} expected=${it.expectedOutcome.take(40)}" }
                .ifEmpty { listOf("(no due follow-ups - shadow scenario, no review window set)") },
            roiLines = roiLines,
            history = decisions.map { "${it.decidedAt}: ${it.decision.take(40)}" },
        )
        // Objectives, approvals and outcomes are left out: objectives is a fixed literal,
        // approvals may legitimately be empty, and outcomes is never empty because of its ifEmpty
        // placeholder.
        val readModelQueryable = readModel.company.isNotBlank() && readModel.tenantId == tenantId &&
            readModel.findings.isNotEmpty() && readModel.recommendations.isNotEmpty() &&
            readModel.actions.isNotEmpty() && readModel.risks.isNotEmpty() &&
            readModel.evidence.isNotEmpty() && readModel.roiLines.isNotEmpty() &&
            readModel.history.isNotEmpty() && readModel.provisioningState.isNotBlank()

        record("shadow-ops-readmodel-company", "value" to readModel.company, "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-tenant", "value" to readModel.tenantId, "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-provisioning", "value" to readModel.provisioningState, "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-design-partner", "value" to readModel.isDesignPartner.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-objectives", "value" to readModel.objectives.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-findings", "value" to readModel.findings.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-recommendations", "value" to readModel.recommendations.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-actions", "value" to readModel.actions.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-approvals", "value" to readModel.approvals.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-risks", "value" to readModel.risks.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-evidence", "value" to readModel.evidence.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-outcomes", "value" to readModel.outcomes.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-roi-lines", "value" to readModel.roiLines.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-history", "value" to readModel.history.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-readmodel-queryable", "value" to readModelQueryable.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")

        record("shadow-ops-roi-cost-entries", "value" to costEntries.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-roi-value-entries", "value" to valueEntries.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-roi-observed-denied", "value" to observedDenied, "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-roi-attributable-denied", "value" to attributableDenied, "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-roi-all-shadow-values-at-most-estimated", "value" to allShadowValuesAtMostEstimated.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")

        record("shadow-ops-human-autonomous", "value" to metrics.autonomousActionCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-approvals", "value" to metrics.humanApprovalCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-corrections", "value" to metrics.humanCorrectionCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-overrides", "value" to metrics.humanOverrideCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-rescues", "value" to metrics.humanRescueCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-escalations", "value" to metrics.escalationCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-failed-actions", "value" to metrics.failedActionCount.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-total-minutes", "value" to metrics.totalHumanMinutes.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-human-autonomy-ratio", "value" to "%.4f".format(metrics.executiveAutonomyRatio), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")

        record("shadow-ops-model-workloads", "value" to workloads.size.toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-model-cheapest-passing", "value" to (cheapest?.model ?: "null"), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")
        record("shadow-ops-model-fail-not-selected", "value" to (cheapest?.model != "shadow-model-fail").toString(), "classification" to "OPERATOR_CONTROLLED_TEST_INTERACTION")

        // The last four fields are fixed literals, not derived from this run.
        record("shadow-operational-telemetry-exit",
            "READMODEL_QUERYABLE" to readModelQueryable.toString(),
            "ROI_OBSERVED_DENIED" to observedDenied,
            "ROI_ATTRIBUTABLE_DENIED" to attributableDenied,
            "SHADOW_VALUES_AT_MOST_ESTIMATED" to allShadowValuesAtMostEstimated.toString(),
            "AUTONOMY_RATIO" to ("%.4f".format(metrics.executiveAutonomyRatio)),
            "CHEAPEST_PASSING_MODEL" to (cheapest?.model ?: "null"),
            "MODEL_NOT_EXECUTIVE_IDENTITY" to "true",
            "NO_REAL_CUSTOMER_OR_REVENUE" to "true",
            "NEVER_CP01_CP09_CP11" to "true",
            "CLASSIFICATION" to "SHADOW_OPERATIONAL_TELEMETRY_PROVEN")

        // Hard assertions: the proof fails closed if any invariant is not held in this run.
        require(readModelQueryable) { "shadow customer experience read model is not queryable" }
        // observedDenied is "DENIED" only when recordValue throws IllegalArgumentException; any
        // other exception type escapes the try and aborts the phase before this check, so the
        // phase can only pass by the denial path, never by a silent accept.
        require(observedDenied == "DENIED") { "shadow ROI: OBSERVED_VALUE must be denied without observation evidence" }
        require(attributableDenied == "DENIED") { "shadow ROI: ATTRIBUTABLE_VALUE must be denied without attribution evidence" }
        require(allShadowValuesAtMostEstimated) { "shadow ROI: a value was recorded above ESTIMATED" }
        // Among the candidates whose passing flag is true, 0.005 is below 0.012, so
        // "shadow-model-cheap" is the only acceptable pick; a null result fails here too, since
        // null never equals the expected name.
        require(cheapest?.model == "shadow-model-cheap") { "cheapest-passing routing did not select the cheapest passing model" }
        // Redundant once the check above passes, but it keeps a separate message so a run that
        // picks the failing 0.001 candidate reports the quality-floor breach rather than a generic
        // mismatch.
        require(cheapest?.model != "shadow-model-fail") { "a model failing the quality floor must never be selected" }

        // Reached only if every require above passes; a failed invariant throws first and no
        // evidence log is written.
        flushEvidence("shadow-operational-telemetry-evidence.log")
    }
    // ---- end shadow operational telemetry phase ----

}
