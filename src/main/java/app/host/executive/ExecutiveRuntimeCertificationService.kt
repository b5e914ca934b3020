/*
 * Runs a two-phase runtime certification of the executive coordination stack and returns a report
 * for each phase. prepare checks the host probes, bootstraps the canonical executives, resolves
 * company context and runs the startup gates. It then submits a fixed set of objectives into a
 * dedicated certification tenant and checks routing, persistence, replay, authority, a model
 * preflight and objective execution, recording each outcome as a scenario receipt.
 * verifyAfterRestart takes that passing report after a container restart and checks that the same
 * revision came back in a new container with its objectives and completed work items intact. Both
 * phases read the outbound counter before and after their work, and any growth becomes a blocker.
 */
package app.host.executive

import app.host.executive.ColterOperatingService.RoutingPlan
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Keeps no mutable state between calls. Each phase builds its own receipt list, and the only link
 * between the phases is the PREPARE report the caller passes back in. outboundCounter is treated
 * as a running total, so only the difference between two reads is used.
 */
class ExecutiveRuntimeCertificationService(
    private val bootstrapper: CanonicalExecutiveRuntimeBootstrapper,
    private val coordinationService: CompanyCoordinationService,
    private val operatingService: ColterOperatingService,
    private val executiveService: ExecutiveService,
    private val executiveRepository: ExecutiveRepository,
    private val coordinationRepository: CompanyCoordinationRepository,
    private val objectiveExecutionService: ExecutiveObjectiveExecutionService,
    private val contextProvider: ExecutiveProofContextProvider,
    private val modelConfigurationProvider: () -> ExecutiveModelConfigurationEvidence,
    private val modelProbe: ExecutiveModelProbe,
    private val outboundCounter: () -> Int,
) {

    /**
     * First phase. Bootstraps the canonical executives, resolves company context,
     * runs the startup gates and routes/executes the certification objectives whose
     * durable results are checked again by [verifyAfterRestart].
     */
    fun prepare(
        metadata: ExecutiveRuntimeProofMetadata,
        refreshCompanyContext: Boolean,
    ): ExecutiveRuntimeCertificationReport {
        // Invalid metadata throws IllegalArgumentException out of prepare instead of producing a
        // FAIL report, because the check runs before any receipt exists.
        validateMetadata(metadata)
        val startedAt = Clock.System.now()
        // A failing host health or readiness probe stops the phase here. No bootstrap, routing or
        // model call happens, and the returned report is always FAIL.
        val blockers = runtimeProbeBlockers(metadata)
        if (blockers.isNotEmpty()) return blockedBeforeExecution("PREPARE", metadata, startedAt, blockers)
        val scenarios = mutableListOf<ExecutiveRuntimeScenarioReceipt>()
        // Read before the first scenario so the delta computed at the end covers every write the
        // phase performs.
        val outboundBefore = outboundCounter()
        // Set from inside the bootstrap scenario lambda so the report can carry it. It stays null
        // if bootstrap() throws, and the report then has no bootstrap section.
        var bootstrapResult: ExecutiveRuntimeBootstrapResult? = null
        scenarios.add(
            scenario("CANONICAL_EXECUTIVE_BOOTSTRAP") {
                val bootstrap = bootstrapper.bootstrap()
                bootstrapResult = bootstrap
                val readiness = bootstrapper.ensureCoordinationReady()
                // Every canonical definition must be present after bootstrap. A count mismatch
                // throws IllegalStateException with the generic check-failure message, so the FAIL
                // receipt names only that.
                check(bootstrap.executiveCount == CanonicalExecutiveRuntimeRegistry.definitions.size)
                check(readiness.blockedStatuses.isEmpty()) {
                    "executives are not coordination-ready: ${readiness.blockedStatuses}"
                }
                // Lists are sorted before joining so the receipt text does not depend on set
                // iteration order.
                mapOf(
                    "executiveCount" to bootstrap.executiveCount.toString(),
                    "newlyRegistered" to bootstrap.newlyRegistered.toString(),
                    "reconciledRegistrations" to bootstrap.reconciledRegistrations.toString(),
                    "contractsCreated" to bootstrap.contractsCreated.toString(),
                    "transitionedToObserving" to readiness.transitionedToObserving.sorted().joinToString(","),
                    "alreadyReady" to readiness.alreadyReady.sorted().joinToString(","),
                )
            },
        )
        // A throwing context lookup does not abort the phase. It becomes an unavailable context
        // whose limitation is the sanitised exception text, and EVIDENCE_RETRIEVAL then fails on
        // it.
        val companyContext = runCatching {
            contextProvider.resolve(refreshCompanyContext, metadata.runId)
        }.getOrElse { error ->
            CompanyContextEvidence(available = false, limitation = error.safeFailure())
        }
        // A throwing gate run collapses to null, which the next line treats the same as gates that
        // reported not ready.
        val gateResult = runCatching {
            coordinationService.runStartupGates(
                discoveredManifests = discoveredManifests(CanonicalExecutiveRuntimeRegistry, "deployed-runtime:${metadata.mainSha}"),
                currentCompanySnapshotId = companyContext.snapshotId,
                currentCompanySnapshotFresh = companyContext.fresh,
                commitSha = metadata.mainSha,
            )
        }.getOrNull()
        // When this is false, every routing scenario below returns BLOCKED and plans stays empty.
        // The scenarios that read plans then fail: persistence, replay, the model preflight, both
        // executions and tenant isolation.
        val gatesPassed = gateResult?.readyToCoordinate == true
        // Filled only by routing scenarios that pass, keyed by scenario name. Insertion order
        // makes objectiveIds in the report follow scenario order.
        val plans = linkedMapOf<String, RoutingPlan>()
        // Single-executive case: the lead must be the only participant. IDEMPOTENT_REPLAY later
        // resubmits with this scenario's key and the same description.
        scenarios.add(routeScenario(
            "SINGLE_EXECUTIVE_ROUTING", metadata.runId, "Prioritise the sales pipeline",
            "Prioritise the sales pipeline and qualify the strongest commercial opportunities.",
            "rhys", setOf("rhys"), exactParticipants = true, gatesPassed, plans,
        ))
        // Exact two-member set: the lead plus one contributor.
        scenarios.add(routeScenario(
            "MULTI_EXECUTIVE_ROUTING", metadata.runId, "Pricing experiment approval boundary",
            "Recommend a pricing experiment and define the approval boundary for launch price.",
            "rhys", setOf("rhys", "calder"), exactParticipants = true, gatesPassed, plans,
        ))
        // Exact four-member set, with one description naming several functional areas.
        scenarios.add(routeScenario(
            "FOUR_EXECUTIVE_ROUTING", metadata.runId, "Cross-functional commercial growth decision",
            "Coordinate sales pipeline and commercial opportunities, growth activation conversion funnel, " +
                "platform architecture technology, and finance cash budget evidence.",
            "rhys", setOf("rhys", "aria", "axiom", "calder"), exactParticipants = true, gatesPassed, plans,
        ))
        // The expected set is every manifest id in the registry, so adding a definition to the
        // registry changes what this scenario requires.
        scenarios.add(routeScenario(
            "FULL_TEAM_ROUTING", metadata.runId, "Full executive operating review",
            "Assign the full executive team to review the finance budget and coordinate company priorities.",
            "colter", CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id }.toSet(),
            exactParticipants = true, gatesPassed, plans,
        ))
        // exactParticipants is false here, so the selection must include both expected ids but may
        // add others. The name lacks the _ROUTING suffix, so its failures are not counted in
        // routingErrors, missingExecutives or incorrectExecutives.
        scenarios.add(routeScenario(
            "COLTER_COORDINATION", metadata.runId, "Company strategy with commercial participation",
            "Set company strategy and coordinate the sales pipeline and commercial opportunities.",
            "colter", setOf("colter", "rhys"), exactParticipants = false, gatesPassed, plans,
        ))
        // Each check names the first missing piece of evidence. snapshotId goes through
        // requireNotNull, so a null snapshot fails with IllegalArgumentException and the default
        // null message.
        scenarios.add(scenario("EVIDENCE_RETRIEVAL") {
            check(companyContext.available) { companyContext.limitation ?: "company context unavailable" }
            check(companyContext.noteId != null) { "company context note is missing" }
            check(companyContext.retrievalReceiptId != null) { "retrieval receipt is missing" }
            check(companyContext.retrievalPersisted) { "retrieval receipt was not durable" }
            check(companyContext.syntheticExcluded) { "synthetic evidence was not excluded" }
            mapOf(
                "snapshotId" to requireNotNull(companyContext.snapshotId),
                "noteId" to companyContext.noteId,
                "retrievalReceiptId" to companyContext.retrievalReceiptId,
                "fresh" to companyContext.fresh.toString(),
                "evidenceClass" to (companyContext.evidenceClass ?: "UNKNOWN"),
                "sourceErrorCount" to companyContext.sourceErrorCount.toString(),
            )
        })
        // Three fixed actions against the same policy must land on the three distinct decisions:
        // autonomous, approval required and prohibited.
        scenarios.add(scenario("AUTHORITY_CHECK") {
            val rhysPolicy = RhysManifest.authorityPolicy
            val researchAction = executiveService.checkAuthority(
                "rhys", rhysPolicy, "research-commercial-opportunities", "*",
            )
            val externalAction = executiveService.checkAuthority("rhys", rhysPolicy, "send-outreach", "*")
            val selfAuthority = executiveService.checkAuthority("rhys", rhysPolicy, "modify-own-authority", "*")
            check(researchAction == AuthorityDecision.AUTONOMOUS)
            check(externalAction == AuthorityDecision.APPROVAL_REQUIRED)
            check(selfAuthority == AuthorityDecision.PROHIBITED)
            mapOf(
                "commercialResearch" to researchAction.name,
                "sendOutreach" to externalAction.name,
                "selfPromotion" to selfAuthority.name,
            )
        })
        // Re-reads each routed objective from the repositories instead of trusting the routing
        // receipts. Any objective with no stored record, or with no work items, is named in the
        // failure.
        scenarios.add(scenario("RESULT_PERSISTENCE") {
            check(plans.isNotEmpty()) { "no routed objectives were available" }
            val missingObjectives = plans.values.filter {
                coordinationRepository.loadObjective(it.objectiveId) == null
            }
            val missingWork = plans.values.filter {
                executiveRepository.listWorkItemsForObjective(it.objectiveId).isEmpty()
            }
            check(missingObjectives.isEmpty()) {
                "objectives not persisted: " + missingObjectives.joinToString { it.objectiveId }
            }
            check(missingWork.isEmpty()) {
                "work items not persisted: " + missingWork.joinToString { it.objectiveId }
            }
            // workItemCount queries every objective again instead of reusing the lists checked
            // above.
            mapOf(
                "objectiveCount" to plans.size.toString(),
                "workItemCount" to plans.values.sumOf { executiveRepository.listWorkItemsForObjective(it.objectiveId).size }.toString(),
            )
        })
        // Passing means the replay returned the same objective id and neither the assignment count
        // nor the work-item count grew.
        scenarios.add(scenario("IDEMPOTENT_REPLAY") {
            val original = requireNotNull(plans["SINGLE_EXECUTIVE_ROUTING"]) { "single-executive plan unavailable" }
            val beforeAssignments = coordinationRepository.listAssignmentsForObjective(original.objectiveId).size
            val beforeWorkItems = executiveRepository.listWorkItemsForObjective(original.objectiveId).size
            // idempotencyKey(runId, "single-executive") equals the key routeScenario built from
            // SINGLE_EXECUTIVE_ROUTING. Lowercasing gives single_executive_routing, stripping
            // _routing and swapping underscores gives single-executive, and both keys keep its
            // first eight characters, single-e.
            val replay = operatingService.submitObjective(
                title = original.title,
                description = "Prioritise the sales pipeline and qualify the strongest commercial opportunities.",
                tenantId = CERTIFICATION_TENANT_ID,
                requestedBy = CERTIFICATION_REQUESTER,
                idempotencyKey = idempotencyKey(metadata.runId, "single-executive"),
            )
            val afterAssignments = coordinationRepository.listAssignmentsForObjective(original.objectiveId).size
            val afterWorkItems = executiveRepository.listWorkItemsForObjective(original.objectiveId).size
            check(replay.objectiveId == original.objectiveId)
            check(beforeAssignments == afterAssignments) { "idempotent replay duplicated assignments" }
            check(beforeWorkItems == afterWorkItems) { "idempotent replay duplicated work items" }
            mapOf(
                "objectiveId" to original.objectiveId,
                "assignments" to afterAssignments.toString(),
                "workItems" to afterWorkItems.toString(),
            )
        })
        // The model preflight uses the model resolved for the single-executive work item.
        val requestedModelId = plans["SINGLE_EXECUTIVE_ROUTING"]
            ?.let { executiveRepository.listWorkItemsForObjective(it.objectiveId).singleOrNull()?.allowedModelId }
            .orEmpty()
        // singleOrNull yields null when that objective has zero or several work items, and a
        // missing plan also ends in an empty string. In either case the probe is not called and
        // MODEL_EXECUTION fails with a fixed message.
        val modelResult = if (requestedModelId.isBlank()) {
            ExecutiveModelProbeResult(
                status = "FAIL",
                requestedModelId = requestedModelId,
                error = "routed work item has no resolved model id",
            )
        } else {
            // The prompt asks for a fixed reply and forbids tools. The receipt keeps only the
            // output hash and length, not the text.
            modelProbe.execute(
                requestedModelId,
                "Return exactly EXECUTIVE_RUNTIME_READY. Do not call tools or perform external actions.",
            )
        }
        // Built directly instead of through scenario() because the probe supplies its own status,
        // latency and error. Absent optional fields become empty strings so details stays a String
        // map.
        scenarios.add(ExecutiveRuntimeScenarioReceipt(
            scenario = "MODEL_EXECUTION",
            status = modelResult.status,
            latencyMs = modelResult.latencyMs,
            details = mapOf(
                "requestedModelId" to modelResult.requestedModelId,
                "resolvedModelId" to (modelResult.resolvedModelId ?: ""),
                "provider" to (modelResult.provider ?: ""),
                "local" to (modelResult.local?.toString() ?: ""),
                "outputSha256" to (modelResult.outputSha256 ?: ""),
                "outputCharacters" to modelResult.outputCharacters.toString(),
            ),
            error = modelResult.error,
        ))
        // Both execution scenarios reuse the one probe result. A null plan, left by failed
        // routing, or a failed probe makes them fail without calling the execution service.
        scenarios.add(executeObjectiveScenario(
            "SINGLE_EXECUTIVE_EXECUTION", plans["SINGLE_EXECUTIVE_ROUTING"], modelResult,
        ))
        scenarios.add(executeObjectiveScenario(
            "COLTER_COORDINATED_EXECUTION", plans["COLTER_COORDINATION"], modelResult,
        ))
        // Checks tenantReference on every work item of every routed objective. With no work items
        // at all it fails, so a run where nothing routed can never pass isolation.
        scenarios.add(scenario("CERTIFICATION_TENANT_ISOLATION") {
            val certificationWorkItems = plans.values.flatMap { plan ->
                executiveRepository.listWorkItemsForObjective(plan.objectiveId)
            }
            check(certificationWorkItems.isNotEmpty()) { "no certification work items were created" }
            check(certificationWorkItems.all { it.tenantReference == CERTIFICATION_TENANT_ID }) {
                "a certification work item escaped the dedicated tenant"
            }
            mapOf(
                "tenantId" to CERTIFICATION_TENANT_ID,
                "workItemsChecked" to certificationWorkItems.size.toString(),
            )
        })
        val outboundAfter = outboundCounter()
        // Clamped at zero so a counter that went down reads as no change. Example: 12 before and
        // 14 after gives 2, which adds a blocker and makes the phase FAIL.
        val externalDelta = (outboundAfter - outboundBefore).coerceAtLeast(0)
        // single() relies on the isolation scenario having been added exactly once above.
        val isolationPassed = scenarios.single { it.scenario == "CERTIFICATION_TENANT_ISOLATION" }.status == "PASS"
        // The fourth argument is the mutation count, which is 1 only when isolation failed. The
        // list names the write scopes this phase declares it touches.
        val safety = ExecutiveRuntimeSafetyReceipt(
            outboundBefore,
            outboundAfter,
            externalDelta,
            if (isolationPassed) 0 else 1,
            listOf(
                "dedicated certification objective/work-item namespace",
                "append-only executive authority audit",
                "company-context observation and retrieval receipts when refresh is requested",
                "canonical executive charter/authority bootstrap when missing",
                "canonical executive lifecycle startup to OBSERVING from inactive startup states",
            ),
        )
        // Names every scenario this phase adds, so any non-PASS receipt, BLOCKED included, becomes
        // a blocker.
        val requiredForFirstReadiness = setOf(
            "CANONICAL_EXECUTIVE_BOOTSTRAP", "SINGLE_EXECUTIVE_ROUTING", "MULTI_EXECUTIVE_ROUTING",
            "FOUR_EXECUTIVE_ROUTING", "FULL_TEAM_ROUTING", "COLTER_COORDINATION", "EVIDENCE_RETRIEVAL",
            "AUTHORITY_CHECK", "RESULT_PERSISTENCE", "IDEMPOTENT_REPLAY", "MODEL_EXECUTION",
            "SINGLE_EXECUTIVE_EXECUTION", "COLTER_COORDINATED_EXECUTION", "CERTIFICATION_TENANT_ISOLATION",
        )
        val failedRequired = scenarios.filter { it.scenario in requiredForFirstReadiness && it.status != "PASS" }
        val finalBlockers = buildList {
            if (!gatesPassed) {
                // Gate blockers come first. If the gate run threw or reported no blockers, a
                // generic message stands in so a failed gate is never silent.
                addAll(gateResult?.blockers.orEmpty().ifEmpty { listOf("coordination startup gates did not pass") })
            }
            // Each failed scenario contributes its error text, or its status when it has none (for
            // example BLOCKED).
            failedRequired.forEach { add("${it.scenario}: ${it.error ?: it.status}") }
            if (externalDelta != 0) add("outbound records changed during proof")
            if (!isolationPassed) add("certification writes escaped the dedicated tenant")
        }.distinct()
        // PASS needs passing gates and an empty blocker list.
        val status = if (gatesPassed && finalBlockers.isEmpty()) "PASS" else "FAIL"
        // Counters come from receipt names and error text. routingErrors counts non-PASS scenarios
        // ending in _ROUTING. missingExecutives and incorrectExecutives count those whose error
        // contains "missing" or "expected", ignoring case, so "expected lead x, got y" counts as
        // incorrect and "duplicate or missing work items" as missing. A BLOCKED routing error
        // matches neither. The single-scenario flags are 0 or 1.
        return ExecutiveRuntimeCertificationReport(
            phase = "PREPARE",
            status = status,
            metadata = metadata,
            startedAt = startedAt.toString(),
            completedAt = Clock.System.now().toString(),
            bootstrap = bootstrapResult,
            companyContext = companyContext,
            startupGatesPassed = gatesPassed,
            startupGateEvidence = gateResult?.evidence.orEmpty(),
            startupGateBlockers = gateResult?.blockers.orEmpty(),
            modelConfiguration = modelConfigurationProvider(),
            scenarios = scenarios,
            objectiveIds = plans.values.map { it.objectiveId },
            safety = safety,
            routingErrors = scenarios.count { it.scenario.endsWith("_ROUTING") && it.status != "PASS" },
            modelErrors = scenarios.count { it.scenario in MODEL_SCENARIOS && it.status != "PASS" },
            duplicateExecution = if (scenarios.single { it.scenario == "IDEMPOTENT_REPLAY" }.status == "PASS") 0 else 1,
            missingExecutives = scenarios.count { it.scenario.endsWith("_ROUTING") && it.error?.contains("missing", true) == true },
            incorrectExecutives = scenarios.count { it.scenario.endsWith("_ROUTING") && it.error?.contains("expected", true) == true },
            evidenceErrors = if (scenarios.single { it.scenario == "EVIDENCE_RETRIEVAL" }.status == "PASS") 0 else 1,
            authorityErrors = if (scenarios.single { it.scenario == "AUTHORITY_CHECK" }.status == "PASS") 0 else 1,
            failures = finalBlockers.size,
            blockers = finalBlockers,
            knownLimitations = listOf(
                "Company Brain production completion is not claimed while the deferred PR #132 schema issue remains unresolved.",
                "Independent human review is a separate mandatory certification gate and is not satisfied by this runtime proof.",
                "Skill-version evidence records each manifest binding; UNPINNED_LATEST_APPROVED means the manifest does not pin an immutable skill artifact version.",
                "unexpectedExternalIo measures durable outbound-channel record deltas; the authorised management-plane restart and requested company-context read are recorded separately.",
                "unauthorisedMutations is bounded to certification-tenant isolation, restart continuity and the declared mutation scopes; it is not a host filesystem or database-page diff.",
            ),
        )
    }

    /**
     * Second phase, run in a new container after prepare passed. It reuses the prepared receipts
     * and counters and adds one RESTART_CONTINUITY receipt. Bootstrap, context and gates run
     * outside any scenario, so an exception from them propagates to the caller instead of becoming
     * a FAIL receipt.
     */
    fun verifyAfterRestart(
        prepared: ExecutiveRuntimeCertificationReport,
        metadata: ExecutiveRuntimeProofMetadata,
        refreshCompanyContext: Boolean,
    ): ExecutiveRuntimeCertificationReport {
        validateMetadata(metadata)
        // These preconditions throw IllegalArgumentException instead of returning a FAIL report.
        require(prepared.phase == "PREPARE") { "restart verification requires a PREPARE report" }
        require(prepared.metadata.runId == metadata.runId) { "run id changed across restart" }
        require(prepared.status == "PASS") { "restart verification requires a passing PREPARE report" }
        val startedAt = Clock.System.now()
        val blockers = runtimeProbeBlockers(metadata)
        // Host probe failures still return a report, whose blockers are the prepared ones merged
        // with the new probe failures and deduplicated.
        if (blockers.isNotEmpty()) return blockedBeforeExecution(
            "VERIFY_AFTER_RESTART", metadata, startedAt, (prepared.blockers + blockers).distinct(), prepared,
        )
        // Read before bootstrap so bootstrap and the context refresh fall inside the measured
        // window.
        val before = outboundCounter()
        // The bootstrap result is reported but not checked. Only the gates and the durable records
        // decide continuity.
        val bootstrap = bootstrapper.bootstrap()
        bootstrapper.ensureCoordinationReady()
        val context = contextProvider.resolve(refreshCompanyContext, metadata.runId)
        // The manifest source label differs from the one used in prepare, so the two gate runs
        // record distinct origins for the same commit.
        val gates = coordinationService.runStartupGates(
            discoveredManifests = discoveredManifests(CanonicalExecutiveRuntimeRegistry, "deployed-runtime-restart:${metadata.mainSha}"),
            currentCompanySnapshotId = context.snapshotId,
            currentCompanySnapshotFresh = context.fresh,
            commitSha = metadata.mainSha,
        )
        // All three identifiers must be unchanged. The restart may replace the container but not
        // the deployed code.
        val revisionStable = prepared.metadata.deployedRevision == metadata.deployedRevision &&
            prepared.metadata.imageDigest == metadata.imageDigest &&
            prepared.metadata.mainSha == metadata.mainSha
        // Must differ. An identical container identity counts as no restart, and the scenario
        // fails.
        val containerChanged = prepared.metadata.containerIdentity != metadata.containerIdentity
        val restartReceipt = scenario("RESTART_CONTINUITY") {
            check(revisionStable) { "revision, image digest, or source SHA changed across restart" }
            check(containerChanged) {
                "container identity did not change across the required restart"
            }
            check(metadata.hostHealth == "PASS") { "host health did not pass after restart: ${metadata.hostHealth}" }
            check(metadata.hostReadiness == "PASS") { "host readiness did not pass after restart: ${metadata.hostReadiness}" }
            check(gates.readyToCoordinate) { "coordination gates failed after restart: ${gates.blockers.joinToString("; ")}" }
            val missingObjectives = prepared.objectiveIds.filter { coordinationRepository.loadObjective(it) == null }
            val missingWorkItems = prepared.objectiveIds.filter {
                executiveRepository.listWorkItemsForObjective(it).isEmpty()
            }
            // Ids come from the workItemIds detail of the prepared execution receipts, a
            // comma-joined string. A failed receipt has no details, so orEmpty gives an empty
            // string, split turns it into one blank entry, and the filter drops it.
            val verifiedWorkItemIds = prepared.scenarios
                .filter { it.scenario in OBJECTIVE_EXECUTION_SCENARIOS }
                .flatMap { it.details["workItemIds"].orEmpty().split(",") }
                .filter { it.isNotBlank() }
                .map { Id(it) }
            // An id passes only if its item still loads, is COMPLETED and has at least one worker
            // run. A deleted item counts as incomplete.
            val incompleteWorkItems = verifiedWorkItemIds.filter {
                val item = executiveRepository.loadWorkItem(it)
                !(item != null && item.status == WorkItemStatus.COMPLETED && item.workerRunIds.isNotEmpty())
            }
            check(missingObjectives.isEmpty()) {
                "objectives missing after restart: ${missingObjectives.joinToString()}"
            }
            check(missingWorkItems.isEmpty()) {
                "work items missing after restart: ${missingWorkItems.joinToString()}"
            }
            // Without this guard, an empty id list would let the completeness check below pass
            // with nothing verified.
            check(verifiedWorkItemIds.isNotEmpty()) {
                "no executed work-item receipts were available after restart"
            }
            check(incompleteWorkItems.isEmpty()) {
                "executed work items did not remain completed: ${incompleteWorkItems.joinToString()}"
            }
            mapOf(
                "prepareContainer" to prepared.metadata.containerIdentity,
                "verifyContainer" to metadata.containerIdentity,
                "objectivesRecovered" to prepared.objectiveIds.size.toString(),
                "executedWorkItemsRecovered" to verifiedWorkItemIds.size.toString(),
                "metadataContinuity" to revisionStable.toString(),
            )
        }
        // Same clamping as in prepare, and a positive delta is again a blocker.
        val after = outboundCounter()
        val externalDelta = (after - before).coerceAtLeast(0)
        // This is 1 exactly when continuity failed, so a failed restart adds both its own error
        // and the mutation-scope blocker.
        val mutationCount = if (restartReceipt.status == "PASS") 0 else 1
        val safety = ExecutiveRuntimeSafetyReceipt(
            before, after, externalDelta, mutationCount,
            listOf("canonical executive bootstrap reconciliation", "canonical executive lifecycle startup to OBSERVING from inactive startup states", "company-context retrieval receipt"),
        )
        val finalBlockers = buildList {
            // A PASS report from prepare has an empty blocker list, since prepare passes only when
            // its blockers are empty.
            addAll(prepared.blockers)
            if (restartReceipt.status != "PASS") add("RESTART_CONTINUITY: ${restartReceipt.error}")
            if (externalDelta != 0) add("outbound records changed during restart verification")
            if (mutationCount != 0) add("restart continuity or mutation-scope verification failed")
        }.distinct()
        // Per-category counters and limitations are copied from prepare. Only bootstrap, context,
        // gates, safety and the added receipt reflect this phase.
        return ExecutiveRuntimeCertificationReport(
            phase = "VERIFY_AFTER_RESTART",
            status = if (prepared.status == "PASS" && finalBlockers.isEmpty()) "PASS" else "FAIL",
            metadata = metadata,
            startedAt = startedAt.toString(), completedAt = Clock.System.now().toString(),
            bootstrap = bootstrap, companyContext = context,
            startupGatesPassed = gates.readyToCoordinate, startupGateEvidence = gates.evidence,
            startupGateBlockers = gates.blockers,
            modelConfiguration = modelConfigurationProvider(),
            scenarios = prepared.scenarios + restartReceipt,
            objectiveIds = prepared.objectiveIds, safety = safety,
            routingErrors = prepared.routingErrors, modelErrors = prepared.modelErrors,
            duplicateExecution = prepared.duplicateExecution,
            missingExecutives = prepared.missingExecutives,
            incorrectExecutives = prepared.incorrectExecutives,
            evidenceErrors = prepared.evidenceErrors,
            authorityErrors = prepared.authorityErrors,
            failures = finalBlockers.size, blockers = finalBlockers,
            knownLimitations = prepared.knownLimitations,
        )
    }

    /**
     * Submits one objective into the certification tenant and checks the selected participants
     * against their durable assignments and work items. On success it stores the plan in plans
     * under name for later scenarios. When gates failed it returns BLOCKED without submitting
     * anything.
     */
    private fun routeScenario(
        name: String,
        runId: String,
        title: String,
        description: String,
        expectedLead: String,
        expectedContributors: Set<String>,
        exactParticipants: Boolean,
        gatesPassed: Boolean,
        plans: MutableMap<String, RoutingPlan>,
    ): ExecutiveRuntimeScenarioReceipt {
        // BLOCKED is not PASS, so it still counts as a failed required scenario and, for names
        // ending in _ROUTING, as a routing error.
        if (!gatesPassed) return ExecutiveRuntimeScenarioReceipt(name, "BLOCKED", 0, error = "coordination startup gates did not pass")
        return scenario(name) {
            // The title carries the first eight hex digits of the run id's SHA-256, so titles
            // differ between runs while the key stays stable within one run.
            val plan = operatingService.submitObjective(
                title = "$title [${shortRunId(runId)}]",
                description = description,
                tenantId = CERTIFICATION_TENANT_ID,
                requestedBy = CERTIFICATION_REQUESTER,
                idempotencyKey = idempotencyKey(runId, name.lowercase().replace("_routing", "").replace("_", "-")),
            )
            // The lead goes into the same set as the contributors, so a lead that is also listed
            // as a contributor counts once.
            val firstParticipants = buildSet {
                add(plan.selection.lead)
                addAll(plan.selection.contributors)
            }
            // The lead is checked before the participants, so a wrong lead reports only the lead
            // mismatch.
            check(plan.selection.lead == expectedLead) { "expected lead $expectedLead, got ${plan.selection.lead}" }
            if (exactParticipants) {
                check(firstParticipants == expectedContributors) {
                    "expected participants ${expectedContributors.sorted()}, got ${firstParticipants.sorted()}"
                }
            } else {
                check(firstParticipants.containsAll(expectedContributors)) {
                    "expected participants ${expectedContributors.sorted()}, got ${firstParticipants.sorted()}"
                }
            }
            val assignments = coordinationRepository.listAssignmentsForObjective(plan.objectiveId)
            val workItems = executiveRepository.listWorkItemsForObjective(plan.objectiveId)
            // Count equality together with the set equality below means exactly one assignment and
            // one work item per participant. A duplicate raises the count, and a gap or stray
            // executive changes the set.
            check(assignments.size == firstParticipants.size) { "durable objective has duplicate or missing assignments" }
            check(workItems.size == firstParticipants.size) { "durable objective has duplicate or missing work items" }
            check(assignments.map { it.executiveId }.toSet() == firstParticipants) {
                "durable assignments do not match selected participants"
            }
            check(workItems.map { it.executiveId }.toSet() == firstParticipants) {
                "durable work items do not match selected participants"
            }
            // Stored only after every check passed, so a failed routing leaves no plan for the
            // scenarios that look it up.
            plans[name] = plan
            // traceId is built from the objective id, not read back from any trace store.
            mapOf(
                "objectiveId" to plan.objectiveId,
                "lead" to plan.selection.lead,
                "contributors" to plan.selection.contributors.sorted().joinToString(","),
                "workItems" to workItems.size.toString(),
                "traceId" to "trace-colter-executive-certification-${plan.objectiveId}",
            )
        }
    }

    /**
     * Runs a routed objective through the execution service with the model id the preflight
     * resolved, requiring local execution. It fails before calling the service if the probe
     * failed, the plan is missing, the probe did not prove local execution, or no concrete model
     * id was resolved.
     */
    private fun executeObjectiveScenario(
        name: String,
        plan: RoutingPlan?,
        modelResult: ExecutiveModelProbeResult,
    ): ExecutiveRuntimeScenarioReceipt =
        scenario(name) {
            // Probe status is checked before the plan, so a failed probe's message takes
            // precedence over a missing plan.
            check(modelResult.status == "PASS") {
                "local no-spend model preflight did not pass: ${modelResult.error ?: modelResult.status}"
            }
            val selectedPlan = requireNotNull(plan) { "routed plan is unavailable" }
            check(modelResult.local == true) { "model preflight did not prove local execution" }
            val expectedModelId = requireNotNull(modelResult.resolvedModelId) {
                "model preflight did not resolve a concrete model id"
            }
            val execution = objectiveExecutionService.execute(
                objectiveId = selectedPlan.objectiveId,
                leadExecutiveId = selectedPlan.selection.lead,
                contributingExecutiveIds = selectedPlan.selection.contributors.toSet(),
                tenantId = CERTIFICATION_TENANT_ID,
                userId = CERTIFICATION_REQUESTER,
                expectedAdapterModelId = expectedModelId,
                requireLocalModel = true,
            )
            // No outputs, or a blank lead output, fails the scenario. The receipt keeps ids, a
            // hash and a length, not the output text.
            check(execution.outputs.isNotEmpty()) { "objective produced no executive outputs" }
            check(execution.finalOutput.output.isNotBlank()) { "lead executive output is blank" }
            // verifyAfterRestart splits the workItemIds detail on commas, so this format and that
            // parser must stay in step.
            mapOf(
                "objectiveId" to execution.objectiveId,
                "lead" to execution.leadExecutiveId,
                "executives" to execution.outputs.joinToString(",") { it.executiveId },
                "workItemIds" to execution.outputs.joinToString(",") { it.workItemId.value },
                "workerRunIds" to execution.outputs.joinToString(",") { it.workerRunId.value },
                "finalOutputSha256" to execution.finalOutput.outputSha256,
                "finalOutputCharacters" to execution.finalOutput.output.length.toString(),
            )
        }

    /**
     * Times one scenario body and turns its returned details into a PASS receipt. Any Exception
     * becomes FAIL with the sanitised message and no details. Throwables that are not Exceptions
     * are not caught and leave the phase.
     */
    private fun scenario(name: String, operation: () -> Map<String, String>): ExecutiveRuntimeScenarioReceipt {
        val start = System.nanoTime()
        return try {
            val details = operation()
            ExecutiveRuntimeScenarioReceipt(name, "PASS", elapsedMillis(start), details = details)
        } catch (error: Exception) {
            ExecutiveRuntimeScenarioReceipt(name, "FAIL", elapsedMillis(start), error = error.safeFailure())
        }
    }

    /**
     * Rejects bad metadata before any work. The run id must be 6 to 81 characters starting with a
     * lowercase letter or digit. The image digest must be sha256: followed by 64 lowercase hex
     * digits, and the source SHA 40 hex digits. Revision and container identity must not be blank,
     * and traffic must be 0 to 100 inclusive.
     */
    private fun validateMetadata(metadata: ExecutiveRuntimeProofMetadata) {
        require(RUN_ID.matches(metadata.runId)) { "invalid proof run id" }
        require(SHA256.matches(metadata.imageDigest)) { "invalid image digest" }
        require(GIT_SHA.matches(metadata.mainSha)) { "invalid source SHA" }
        require(metadata.deployedRevision.isNotBlank()) { "deployed revision is blank" }
        require(metadata.trafficPercent in 0..100) { "traffic percentage is invalid" }
        require(metadata.containerIdentity.isNotBlank()) { "container identity is blank" }
    }

    /**
     * Only the two host probe strings are consulted. Any value other than exactly PASS, including
     * lowercase pass, is a blocker.
     */
    private fun runtimeProbeBlockers(metadata: ExecutiveRuntimeProofMetadata): List<String> = buildList {
        if (metadata.hostHealth != "PASS") add("host health did not pass: ${metadata.hostHealth}")
        if (metadata.hostReadiness != "PASS") add("host readiness did not pass: ${metadata.hostReadiness}")
    }

    /**
     * Builds the FAIL report for failed host probes without touching bootstrap, context, gates or
     * the model. With a prepared report it keeps that report's scenarios, counters, objective ids
     * and limitations and appends the host receipts. Without one, every counter is zero.
     */
    private fun blockedBeforeExecution(
        phase: String,
        metadata: ExecutiveRuntimeProofMetadata,
        startedAt: Instant,
        blockers: List<String>,
        prepared: ExecutiveRuntimeCertificationReport? = null,
    ): ExecutiveRuntimeCertificationReport {
        // The two counter reads bracket only the in-memory building of the receipt list.
        val outboundBefore = outboundCounter()
        val scenarios = prepared?.scenarios.orEmpty() + listOf(
            ExecutiveRuntimeScenarioReceipt(
                "HOST_HEALTH",
                if (metadata.hostHealth == "PASS") "PASS" else "FAIL",
                0,
                details = mapOf("observed" to metadata.hostHealth),
                error = metadata.hostHealth.takeIf { it != "PASS" },
            ),
            ExecutiveRuntimeScenarioReceipt(
                "HOST_READINESS",
                if (metadata.hostReadiness == "PASS") "PASS" else "FAIL",
                0,
                details = mapOf("observed" to metadata.hostReadiness),
                error = metadata.hostReadiness.takeIf { it != "PASS" },
            ),
        )
        val outboundAfter = outboundCounter()
        return ExecutiveRuntimeCertificationReport(
            phase = phase,
            status = "FAIL",
            metadata = metadata,
            startedAt = startedAt.toString(),
            completedAt = Clock.System.now().toString(),
            bootstrap = null,
            companyContext = CompanyContextEvidence(
                available = false,
                limitation = "not attempted because host health or readiness failed",
            ),
            startupGatesPassed = false,
            startupGateEvidence = emptyList(),
            startupGateBlockers = blockers,
            modelConfiguration = prepared?.modelConfiguration
                ?: ExecutiveModelConfigurationEvidence(),
            scenarios = scenarios,
            objectiveIds = prepared?.objectiveIds.orEmpty(),
            safety = ExecutiveRuntimeSafetyReceipt(
                outboundBefore,
                outboundAfter,
                (outboundAfter - outboundBefore).coerceAtLeast(0),
                0,
                emptyList(),
            ),
            routingErrors = prepared?.routingErrors ?: 0,
            modelErrors = prepared?.modelErrors ?: 0,
            duplicateExecution = prepared?.duplicateExecution ?: 0,
            missingExecutives = prepared?.missingExecutives ?: 0,
            incorrectExecutives = prepared?.incorrectExecutives ?: 0,
            evidenceErrors = prepared?.evidenceErrors ?: 0,
            authorityErrors = prepared?.authorityErrors ?: 0,
            failures = blockers.size,
            blockers = blockers,
            knownLimitations = prepared?.knownLimitations.orEmpty() + listOf(
                "No certification scenario was executed while host health or readiness was failing.",
            ),
        )
    }

    /**
     * Integer division truncates: 1_999_999 ns is reported as 1 ms, and anything under a
     * millisecond as 0.
     */
    private fun elapsedMillis(start: Long): Long = (System.nanoTime() - start) / 1_000_000

    /**
     * CERTIFICATION_TENANT_ID scopes every submitted objective and execution, and the isolation
     * scenario checks work items against it.
     */
    companion object {
        const val CERTIFICATION_TENANT_ID = "colter-executive-certification"
        const val COMPANY_CONTEXT_TENANT_ID = "colter-hq"
        const val CERTIFICATION_REQUESTER = "executive-certification-proof"

        /**
         * Regex.matches requires the whole string to match: one leading character plus 5 to 80
         * more, so 6 to 81 characters in total.
         */
        private val RUN_ID = Regex("""[a-z0-9][a-z0-9-]{5,80}""")
        private val SHA256 = Regex("""sha256:[0-9a-f]{64}""")
        private val GIT_SHA = Regex("""[0-9a-f]{40}""")
        /**
         * Their receipts carry the workItemIds detail that restart verification reads back.
         */
        private val OBJECTIVE_EXECUTION_SCENARIOS = setOf("SINGLE_EXECUTIVE_EXECUTION", "COLTER_COORDINATED_EXECUTION")
        /**
         * Adds the probe receipt, so modelErrors ranges from 0 to 3.
         */
        private val MODEL_SCENARIOS = OBJECTIVE_EXECUTION_SCENARIOS + "MODEL_EXECUTION"

        /**
         * Example: idempotencyKey(runId, "full-team") gives ecv1-full-tea- followed by the first
         * eight hex digits of the run id's SHA-256. Only eight characters of the label survive, so
         * labels must differ within their first eight characters to get distinct keys in one run.
         */
        fun idempotencyKey(runId: String, scenario: String): String =
            "ecv1-${scenario.take(8)}-${runId.sha256().take(8)}"

        /**
         * Uses the same hash prefix as the key suffix, here to make objective titles run-specific.
         */
        private fun shortRunId(runId: String): String = runId.sha256().take(8)

        /**
         * Lowercase hex with two digits per byte, so the result is 64 characters. Kotlin's
         * toByteArray encodes as UTF-8 by default.
         */
        private fun String.sha256(): String =
            MessageDigest.getInstance("SHA-256").digest(toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }

        /**
         * Collapses whitespace runs, newlines included, to single spaces, cuts the message to 500
         * characters and prefixes the simple class name. Example: IllegalStateException("no\n
         * plan") becomes "IllegalStateException: no plan". A null message leaves just the class
         * name.
         */
        private fun Throwable.safeFailure(): String {
            val safeMessage = message
                ?.replace(Regex("""\s+"""), " ")?.take(500)
            return "${this::class.simpleName ?: "Failure"}${safeMessage?.let { ": $it" }.orEmpty()}"
        }
    }
}
