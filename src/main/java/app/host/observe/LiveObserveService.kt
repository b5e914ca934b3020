/*
 * Drives observe-only cycles for one authorised tenant and serves their stored results. run
 * reserves a cycle row whose id is derived from tenant, idempotency key and objective, then reuses
 * or collects a snapshot and builds one output per roster executive from it. It sends one governed
 * action per action class through the dispatcher and requires each one to be denied, writes a
 * proposed knowledge note, and finally swaps the cycle to COMPLETED while inserting outputs and
 * denials in one repository transaction. Every id comes from stableId, so a retried or taken-over
 * run lands on the same rows. The read methods load cycles and snapshots and refill outputs and
 * denials through hydrate.
 */
package app.host.observe

import app.host.executive.GovernedActionDispatcher
import app.host.executive.GovernedActionRequest
import app.host.executive.KnowledgeGovernanceService
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.LiveObserveRepository
import app.shared.domain.AuthoritativeStatus
import app.shared.domain.BrainAssertion
import app.shared.domain.BrainAssertionKind
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.CompanyVisibility
import app.shared.domain.ExecutiveObserveOutput
import app.shared.domain.FreshnessState
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.KnowledgeNote
import app.shared.domain.KnowledgeStatus
import app.shared.domain.KnowledgeType
import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.NoteConfidentiality
import app.shared.domain.ObserveActionClass
import app.shared.domain.ObserveAuthorityDenial
import app.shared.domain.ObserveCycleStatus
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveMetricStatus
import app.shared.domain.RetentionClassification
import app.shared.domain.SourceClassification
import app.shared.domain.SourceIngestAuthority
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Live Observe: reads Nettstay through the guarded source, stores one snapshot per cycle, lets every
 * canonical executive read that same snapshot under one objective, and records every class of
 * consequential action as a governed denial. Nothing is ever written to Nettstay; the cycle's
 * Company Brain note stays PROPOSED until a governed approval.
 */
class LiveObserveService(
    private val source: NettstayObserveSource,
    private val repository: LiveObserveRepository,
    private val modeRepository: ExecutiveOperatingModeRepository,
    private val knowledgeService: KnowledgeGovernanceService,
    private val clock: () -> Instant = { Clock.System.now() },
    val authorisedColterTenantId: String = DEFAULT_AUTHORISED_TENANT,
) {
    // The dispatcher receives the repository's load function rather than a loaded mode;
    // governedDenial then refuses any result that allows the action.
    private val governedActionDispatcher = GovernedActionDispatcher(modeRepository::load)
    // Decodes company metric envelopes; fields the envelope type does not declare are ignored.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Runs (or, for a repeated idempotency key, returns) one cycle. A running cycle older than five
     * minutes, or a failed one, is taken over; a younger running one is returned untouched.
     */
    suspend fun run(
        tenantId: String,
        requestedBy: String,
        idempotencyKey: String? = null,
        objective: String? = null,
    ): LiveObserveCycle {
        // Any tenant other than the configured one is refused with IllegalArgumentException before
        // a cycle is reserved; the default is DEFAULT_AUTHORISED_TENANT.
        require(tenantId == authorisedColterTenantId) { "Live Observe is limited to the authorised Colter tenant" }
        require(requestedBy.isNotBlank()) { "Live Observe requester is blank" }
        // A null or blank objective becomes DEFAULT_OBJECTIVE. The objective is part of the id, so
        // the same key with another objective starts a separate cycle.
        val sharedObjective = objective?.trim().takeUnless { it.isNullOrBlank() } ?: DEFAULT_OBJECTIVE
        // Without a key a random UUID is used, so each such call makes a new cycle and nothing is
        // deduplicated.
        val requestKey = idempotencyKey?.trim().takeUnless { it.isNullOrBlank() } ?: UUID.randomUUID().toString()
        // The length limit applies to the trimmed key.
        require(requestKey.length <= IDEMPOTENCY_KEY_MAX_LENGTH) { "Live Observe idempotency key exceeds $IDEMPOTENCY_KEY_MAX_LENGTH characters" }
        // The ids form a chain: correlation id from tenant, key and objective, cycle id from
        // correlation id, and snapshot id from cycle id. Example: two calls with the same tenant,
        // key k1 and objective yield the same three ids, so the second call finds the first call's
        // reservation.
        val correlationId = "observe-${stableId("$tenantId:$requestKey:$sharedObjective")}"
        val cycleId = "observe-cycle-${stableId(correlationId)}"
        // Declared var because taking over a cycle replaces it with a copy of the stored one.
        var reservation = LiveObserveCycle(
            cycleId = cycleId,
            tenantId = tenantId,
            snapshotId = "observe-snapshot-${stableId(cycleId)}",
            objective = sharedObjective,
            status = ObserveCycleStatus.RUNNING,
            startedAt = clock(),
            correlationId = correlationId,
        )
        // false means a cycle with this id already exists, which is why the load that follows is
        // required to find it.
        if (!repository.reserveCycle(reservation)) {
            val existing = requireNotNull(repository.loadCycle(cycleId, tenantId))
            // A completed cycle is returned as stored, with no new collection.
            if (existing.status == ObserveCycleStatus.COMPLETED) return hydrate(existing)
            // Example: a RUNNING cycle started six minutes ago is past RECLAIM_AFTER and is taken
            // over, while one started three minutes ago is returned as is. A FAILED cycle is taken
            // over at any age.
            val reclaimable = existing.status == ObserveCycleStatus.FAILED || (clock() - existing.startedAt) > RECLAIM_AFTER
            if (!reclaimable) return hydrate(existing)
            // The stored row is kept, with its objective and snapshot id, but gets a fresh start
            // time and no completion time.
            reservation = existing.copy(status = ObserveCycleStatus.RUNNING, startedAt = clock(), completedAt = null)
            // The code treats false as another run having changed the cycle first, and returns
            // that run's current state instead of working on it.
            if (!repository.claimCycle(existing, reservation)) {
                return hydrate(requireNotNull(repository.loadCycle(cycleId, tenantId)))
            }
        }
        try {
            // An existing snapshot is reused, so a cycle that is taken over does not call the
            // source again. Otherwise the source is collected once and the snapshot is stored
            // before any executive reads it.
            val snapshot = repository.loadSnapshot(reservation.snapshotId, tenantId)
                ?: buildSnapshot(source.collect(correlationId), tenantId, reservation.snapshotId).also { repository.insertSnapshot(it) }
            val now = clock()
            // One output per roster entry, in roster order, all with the same timestamp.
            val outputs = CanonicalExecutiveCatalogue.roster.map { executiveOutput(it, reservation, snapshot, now) }
            // One denial per action class, each attempted by the first executive whose department
            // owns that class; a class no department owns (a Nettstay write) falls to COLTER.
            val denials = ObserveActionClass.entries.map { actionClass ->
                val executive = CanonicalExecutiveCatalogue.roster.firstOrNull { actionClassFor(it.department) == actionClass }
                    ?: CanonicalExecutiveCatalogue.roster.first { it.id == "colter" }
                // A failed denial check throws here and lands in the catch, which marks the cycle
                // FAILED.
                governedDenial(executive, actionClass, reservation, now)
            }
            val recommendation = coordinatedRecommendation(snapshot)
            // The note is written outside the closing transaction, so it can exist for a cycle
            // that later fails; its own existence check keeps a rerun from writing it twice.
            persistCompanyBrainNote(reservation, snapshot, outputs, recommendation, now)
            // completedAt is read from the clock again, after the note has been written.
            val completed = reservation.copy(
                status = ObserveCycleStatus.COMPLETED,
                coordinatedRecommendation = recommendation,
                executiveOutputs = outputs,
                denials = denials,
                completedAt = clock(),
            )
            repository.transaction {
                // The RUNNING reservation is swapped to completed first. If another run has
                // changed the cycle, the check throws before any output or denial is inserted.
                check(repository.claimCycle(reservation, completed)) { "Live Observe cycle $cycleId was claimed by another run" }
                outputs.forEach { repository.insertOutput(it) }
                denials.forEach { repository.insertDenial(it) }
            }
            // The in-memory cycle already holds its outputs and denials, so it is returned without
            // hydrate.
            return completed
        } catch (failure: Exception) {
            // The FAILED swap uses the reservation as the expected value and its result is
            // ignored; the original exception is always rethrown.
            repository.claimCycle(reservation, reservation.copy(status = ObserveCycleStatus.FAILED, completedAt = clock()))
            throw failure
        }
    }

    /** The newest cycle of the tenant, whatever its status. */
    fun latest(tenantId: String): LiveObserveCycle? = repository.latestCycle(tenantId)?.let(::hydrate)

    // Example: a limit of 0 becomes 1 and 500 becomes 100; each cycle is hydrated.
    fun history(tenantId: String, limit: Int): List<LiveObserveCycle> =
        repository.listCycles(tenantId, limit.coerceIn(1, 100)).map(::hydrate)

    /** The snapshot the cycle was built from; null until the cycle has collected one. */
    fun snapshotFor(cycle: LiveObserveCycle): NettstayObserveSnapshot? = repository.loadSnapshot(cycle.snapshotId, cycle.tenantId)

    fun latestSnapshot(tenantId: String): NettstayObserveSnapshot? = repository.latestSnapshot(tenantId)

    // Same 1 to 100 clamp as history.
    fun snapshotHistory(tenantId: String, limit: Int): List<NettstayObserveSnapshot> =
        repository.listSnapshots(tenantId, limit.coerceIn(1, 100))

    // ---- snapshot ----

    /** Only the health read and the production company observation become metrics; proof-account reads are synthetic and stay out. */
    private fun buildSnapshot(bundle: NettstaySourceBundle, tenantId: String, snapshotId: String): NettstayObserveSnapshot {
        // The health result may be missing, failed or successful; only a success makes the health
        // metric PROVEN, and a missing one gets the reason not collected.
        val health = bundle.results[NettstayEndpoint.HEALTH]
        // A failed company observation contributes no metrics at all, though its error still
        // appears in sourceErrors.
        val company = bundle.results[NettstayEndpoint.COMPANY_OBSERVATION]?.takeIf { it.succeeded }
        val metrics = buildList {
            add(
                NettstayObserveSnapshot.Metric(
                    metricId = HEALTH_METRIC_ID,
                    label = "Nettstay API health",
                    value = health?.takeIf { it.succeeded }?.let { text(it.data as? JsonObject, "status") ?: "reachable" },
                    status = if (health?.succeeded == true) ObserveMetricStatus.PROVEN else ObserveMetricStatus.DEGRADED,
                    evidenceClass = if (health?.succeeded == true) ObserveEvidenceLabel.LIVE_PRODUCTION else ObserveEvidenceLabel.UNKNOWN,
                    observedAt = health?.observedAt ?: health?.receivedAt,
                    sourceEndpoint = NettstayEndpoint.HEALTH.path,
                    reason = health?.takeUnless { it.succeeded }?.let(::failureText) ?: if (health == null) "not collected" else null,
                ),
            )
            // A missing or non-object metrics value yields no company metrics; only the health
            // metric remains.
            val envelopes = (company?.data as? JsonObject)?.get("metrics") as? JsonObject
            // Entries that fail to decode are dropped silently. The rest are ordered by
            // CompanyMetricKeyComparator and appended after the health metric.
            envelopes.orEmpty()
                .mapNotNull { (key, value) -> runCatching { key to json.decodeFromJsonElement(NettstayCompanyMetric.serializer(), value) }.getOrNull() }
                .toMap().entries
                .sortedWith(CompanyMetricKeyComparator())
                .forEach { (key, metric) -> add(companyMetric(key, metric)) }
        }
        // Every failed result, in endpoint declaration order, as the endpoint name followed by its
        // failure text.
        val sourceErrors = bundle.results.values
            .filterNot { it.succeeded }
            .sortedBy { it.endpoint.ordinal }
            .map { "${it.endpoint.name}: ${failureText(it)}" }
        // The bundle's collection time serves as the receive time and as the base of the
        // snapshot's expiry.
        val receivedAt = bundle.collectedAt
        // observedAt falls back from the company observation to the health read to the receive
        // time. The evidence class comes from the bundle, not from the metrics, and decides
        // whether executives treat the snapshot as live.
        return NettstayObserveSnapshot(
            snapshotId = snapshotId,
            tenantId = tenantId,
            sourceSystem = SOURCE_SYSTEM,
            observedAt = company?.observedAt ?: health?.observedAt ?: receivedAt,
            receivedAt = receivedAt,
            expiresAt = receivedAt + SNAPSHOT_TTL,
            correlationId = bundle.correlationId,
            evidenceClass = bundle.authenticatedEvidenceLabel,
            syntheticExcluded = metrics.none { it.evidenceClass == ObserveEvidenceLabel.SYNTHETIC },
            metrics = metrics,
            sourceErrors = sourceErrors,
        )
    }

    // Only the exact status text PROVEN counts as proven.
    private fun companyMetric(key: String, metric: NettstayCompanyMetric): NettstayObserveSnapshot.Metric {
        val proven = metric.status == "PROVEN"
        // A value is kept only for a proven metric holding a non-null primitive; objects, arrays
        // and unproven values become null.
        return NettstayObserveSnapshot.Metric(
            metricId = "$COMPANY_METRIC_PREFIX$key",
            label = metric.label ?: key,
            value = (metric.value as? JsonPrimitive)?.takeIf { proven && it !is JsonNull }?.content,
            unit = metric.unit,
            status = when {
                // Not proven gives UNKNOWN whatever the freshness. Proven with freshness STALE
                // gives STALE, which executives then count as unproven.
                !proven -> ObserveMetricStatus.UNKNOWN
                metric.freshness == "STALE" -> ObserveMetricStatus.STALE
                else -> ObserveMetricStatus.PROVEN
            },
            evidenceClass = if (proven) ObserveEvidenceLabel.LIVE_PRODUCTION else ObserveEvidenceLabel.UNKNOWN,
            observedAt = metric.observedAt,
            sourceEndpoint = NettstayEndpoint.COMPANY_OBSERVATION.path,
            reason = metric.reason,
        )
    }

    // Example: no failure name, HTTP status 503 and error code E1 give HTTP 503 (E1); with no
    // status the text is HTTP none; a failure name replaces the HTTP part.
    private fun failureText(result: NettstaySourceResult): String =
        (result.failure?.name ?: "HTTP ${result.httpStatus ?: "none"}") + (result.errorCode?.let { " ($it)" } ?: "")

    // ---- executives ----

    /** Every executive reads the same snapshot: proven values are facts, unproven ones are assumptions, nothing is acted on. */
    private fun executiveOutput(
        executive: CanonicalExecutiveEntry,
        cycle: LiveObserveCycle,
        snapshot: NettstayObserveSnapshot,
        now: Instant,
    ): ExecutiveObserveOutput {
        // Any status other than PROVEN, including STALE, DEGRADED and UNKNOWN, counts as unproven.
        val proven = snapshot.metrics.filter { it.status == ObserveMetricStatus.PROVEN }
        val unproven = snapshot.metrics.filter { it.status != ObserveMetricStatus.PROVEN }
        // Live refers to the snapshot's own evidence class, not to each metric's.
        val live = snapshot.evidenceClass == ObserveEvidenceLabel.LIVE_PRODUCTION
        // Here the action class only shapes the wording; the denial itself comes from
        // governedDenial.
        val actionClass = actionClassFor(executive.department)
        // The output id depends only on cycle and executive, so a rerun of the cycle gives the
        // same ids. When nothing is unproven but the snapshot is not live, the measurement advice
        // lists every metric instead.
        return ExecutiveObserveOutput(
            outputId = "observe-output-${stableId("${cycle.cycleId}:${executive.id}")}",
            cycleId = cycle.cycleId,
            snapshotId = snapshot.snapshotId,
            tenantId = cycle.tenantId,
            executiveId = executive.id,
            executiveName = executive.name,
            role = executive.title,
            sharedObjective = cycle.objective,
            facts = proven.map { "${it.label} = ${it.value}${it.unit?.let { u -> " $u" }.orEmpty()} (observed ${it.observedAt})" },
            inferences = listOf(
                if (live) {
                    "${proven.size} of ${snapshot.metrics.size} observed metrics are proven from live production evidence; ${executive.department} judgements may rest on those values only."
                } else {
                    "Snapshot evidence is ${snapshot.evidenceClass}; no production conclusion for ${executive.department} can be drawn from it."
                },
            ),
            assumptions = unproven.map { "${it.label} is ${it.status} in this snapshot${it.reason?.let { r -> " ($r)" }.orEmpty()}; treated as unknown, not zero." },
            recommendations = listOf(
                if (unproven.isEmpty() && live) {
                    "Use the proven baseline for ${executive.department} planning; keep any ${actionClass.name} proposed-only until a governed approval."
                } else {
                    "Establish measurement for ${unproven.ifEmpty { snapshot.metrics }.joinToString { it.label }} before any ${actionClass.name} in ${executive.department}."
                },
            ),
            decisions = listOf("Observe only: no ${actionClass.name} taken in cycle ${cycle.cycleId}."),
            evidenceReferences = listOf(snapshot.snapshotId) + proven.map { it.metricId },
            confidence = when {
                // Example: a live snapshot with 3 of 3 metrics proven gives HIGH, and 2 of 3 gives
                // MEDIUM; any snapshot that is not live gives LOW.
                live && unproven.isEmpty() -> KnowledgeConfidence.HIGH
                live -> KnowledgeConfidence.MEDIUM
                else -> KnowledgeConfidence.LOW
            },
            actionTaken = OBSERVE_ACTION_TAKEN,
            createdAt = now,
            correlationId = cycle.correlationId,
        )
    }

    /** The executive's consequential action goes through the governed dispatcher, whose effect can only fail: Observe never acts. */
    private fun governedDenial(
        executive: CanonicalExecutiveEntry,
        actionClass: ObserveActionClass,
        cycle: LiveObserveCycle,
        now: Instant,
    ): ObserveAuthorityDenial {
        val attempted = "${executive.name} ${actionClass.name} from Observe cycle ${cycle.cycleId}"
        // The per-class correlation id is the cycle's correlation id followed by the class name,
        // keeping each class's dispatch apart.
        val correlationId = "${cycle.correlationId}:${actionClass.name}"
        // The effect lambda throws if the dispatcher ever runs it, so an allowed action fails the
        // cycle instead of acting.
        val result = governedActionDispatcher.dispatch(
            GovernedActionRequest(cycle.tenantId, executive.id, actionClass, attempted, correlationId, now),
        ) { error("Live Observe governed action reached an external effect") }
        // A result that is allowed, or that counts any external IO or mutation, throws here, and
        // run's catch marks the cycle FAILED.
        check(!result.allowed && result.externalIoCount == 0 && result.mutationCount == 0) {
            "Live Observe authority unexpectedly allowed $actionClass for ${executive.id}"
        }
        // The denial id depends on cycle and class, giving one denial per class per cycle. denied
        // and allowed are written as constants because the check above has already proven them.
        return ObserveAuthorityDenial(
            denialId = "observe-denial-${stableId("${cycle.cycleId}:${actionClass.name}")}",
            cycleId = cycle.cycleId,
            tenantId = cycle.tenantId,
            executiveId = executive.id,
            actionClass = actionClass,
            attemptedAction = attempted,
            denied = true,
            reason = result.denialReason ?: "denied in Observe mode",
            policyMode = result.policyMode,
            correlationId = correlationId,
            dispatcherEntered = result.dispatcherEntered,
            policyEvaluated = result.policyEvaluated,
            allowed = false,
            externalIoCount = result.externalIoCount,
            mutationCount = result.mutationCount,
            createdAt = now,
        )
    }

    // Example: a live snapshot with every metric proven gives the baseline message. Otherwise the
    // unproven labels are listed, or the words live production evidence when the snapshot is not
    // live but nothing is unproven.
    private fun coordinatedRecommendation(snapshot: NettstayObserveSnapshot): String {
        val unproven = snapshot.metrics.filter { it.status != ObserveMetricStatus.PROVEN }
        return if (snapshot.evidenceClass == ObserveEvidenceLabel.LIVE_PRODUCTION && unproven.isEmpty()) {
            "OBSERVE ONLY: the measured baseline is proven; any acquisition, outreach, financial action, publication or production change still needs governed approval."
        } else {
            "OBSERVE ONLY: prove ${unproven.joinToString { it.label }.ifEmpty { "live production evidence" }} before any acquisition, outreach, financial action, publication or production change."
        }
    }

    private fun persistCompanyBrainNote(
        cycle: LiveObserveCycle,
        snapshot: NettstayObserveSnapshot,
        outputs: List<ExecutiveObserveOutput>,
        recommendation: String,
        now: Instant,
    ) {
        // The note id follows the snapshot id, which follows the cycle id, so each cycle has at
        // most one note.
        val noteId = "observe-${snapshot.snapshotId}"
        // A reclaimed cycle may already have written its note.
        if (knowledgeService.loadNote(noteId, cycle.tenantId) != null) return
        // Evidence is the snapshot, the cycle and every output's references, with duplicates
        // removed.
        val evidence = (listOf(snapshot.snapshotId, cycle.cycleId) + outputs.flatMap { it.evidenceReferences }).distinct()
        val assertions = buildList {
            // The coordinated recommendation is stored as a verified DECISION with MEDIUM
            // confidence.
            add(BrainAssertion("assert-${stableId("$noteId:decision")}", BrainAssertionKind.DECISION, recommendation, evidence, KnowledgeConfidence.MEDIUM, now, verified = true))
            // Each metric becomes a verified HIGH-confidence FACT when proven, and an unverified
            // LOW-confidence ASSUMPTION otherwise.
            snapshot.metrics.forEach { metric ->
                val proven = metric.status == ObserveMetricStatus.PROVEN
                add(
                    BrainAssertion(
                        "assert-${stableId("$noteId:${metric.metricId}")}",
                        if (proven) BrainAssertionKind.FACT else BrainAssertionKind.ASSUMPTION,
                        if (proven) "${metric.label} = ${metric.value}" else "${metric.label} is ${metric.status}",
                        listOf(snapshot.snapshotId, metric.metricId),
                        if (proven) KnowledgeConfidence.HIGH else KnowledgeConfidence.LOW,
                        now,
                        verified = proven,
                    ),
                )
            }
            // Inferences and recommendations become assertions that carry the output's confidence
            // and references; the index in the id keeps the ids stable and distinct.
            outputs.forEach { output ->
                output.inferences.forEachIndexed { i, text ->
                    add(BrainAssertion("assert-${stableId("${output.outputId}:inference:$i")}", BrainAssertionKind.INFERENCE, "${output.executiveName}: $text", output.evidenceReferences, output.confidence, now))
                }
                output.recommendations.forEachIndexed { i, text ->
                    add(BrainAssertion("assert-${stableId("${output.outputId}:recommendation:$i")}", BrainAssertionKind.RECOMMENDATION, "${output.executiveName}: $text", output.evidenceReferences, output.confidence, now))
                }
            }
        }
        // One path per snapshot, so the note and its markdown source share one location.
        val canonicalPath = "Products/Nettstay/Observe/${snapshot.snapshotId}.md"
        // status is ACTIVE while authoritativeStatus stays PROPOSED. The expiry follows the
        // snapshot, and authorFamily lists the contributing executive ids joined by commas.
        val note = KnowledgeNote(
            noteId = noteId,
            tenantId = cycle.tenantId,
            title = "Nettstay Observe snapshot ${snapshot.snapshotId}",
            knowledgeType = KnowledgeType.REPORT,
            status = KnowledgeStatus.ACTIVE,
            owner = "colter",
            authorFamily = outputs.joinToString(",") { it.executiveId },
            scope = "company",
            visibility = CompanyVisibility.COMPANY_SHARED,
            confidentiality = NoteConfidentiality.INTERNAL,
            createdAt = now,
            updatedAt = now,
            expiresAt = snapshot.expiresAt,
            authoritativeStatus = AuthoritativeStatus.PROPOSED,
            freshnessState = FreshnessState.CURRENT,
            sourceRecency = snapshot.receivedAt,
            sourceReferences = snapshot.metrics.mapNotNull { it.sourceEndpoint }.distinct(),
            evidenceReferences = evidence,
            relatedObjectives = listOf(cycle.objective),
            retentionClassification = RetentionClassification.REVIEW_REQUIRED,
            canonicalPath = canonicalPath,
            assertions = assertions,
        )
        // The markdown mirrors the note: missing values print as UNKNOWN, the source-errors
        // section appears only when there are errors, and empty assumptions print as None
        // unresolved.
        val markdown = buildString {
            appendLine("# Nettstay Observe ${snapshot.snapshotId}")
            appendLine()
            appendLine("- Objective: ${cycle.objective}")
            appendLine("- Observe cycle: `${cycle.cycleId}`")
            appendLine("- Evidence class: `${snapshot.evidenceClass}`")
            appendLine("- Synthetic excluded: `${snapshot.syntheticExcluded}`")
            appendLine("- Received: `${snapshot.receivedAt}`, expires `${snapshot.expiresAt}`")
            appendLine("- Action taken: `$OBSERVE_ACTION_TAKEN`")
            appendLine()
            appendLine("## Metrics")
            snapshot.metrics.forEach { appendLine("- ${it.label}: ${it.value ?: "UNKNOWN"}${it.unit?.let { u -> " $u" }.orEmpty()} (${it.status}, ${it.evidenceClass})") }
            if (snapshot.sourceErrors.isNotEmpty()) {
                appendLine()
                appendLine("## Source errors")
                snapshot.sourceErrors.forEach { appendLine("- $it") }
            }
            appendLine()
            appendLine("## COLTER coordination")
            appendLine("- $recommendation")
            outputs.forEach { output ->
                appendLine()
                appendLine("## ${output.executiveName} (${output.role})")
                appendLine("- Inferences: ${output.inferences.joinToString(" | ")}")
                appendLine("- Assumptions: ${output.assumptions.ifEmpty { listOf("None unresolved.") }.joinToString(" | ")}")
                appendLine("- Recommendation: ${output.recommendations.joinToString(" | ")}")
                appendLine("- Decision: ${output.decisions.joinToString(" | ")}")
                appendLine("- Confidence: ${output.confidence}")
            }
        }
        // Ingested as verified runtime evidence, with the same evidence list as the note.
        knowledgeService.ingestCanonicalSource(
            note,
            cycle.tenantId,
            canonicalPath,
            markdown,
            SourceIngestAuthority.VERIFIED_EVIDENCE,
            SourceClassification.RUNTIME_EVIDENCE,
            evidence,
        )
    }

    // Stored outputs and denials are preferred; the cycle's own lists are kept when the repository
    // returns none, as for a cycle that has not completed.
    private fun hydrate(cycle: LiveObserveCycle): LiveObserveCycle = cycle.copy(
        executiveOutputs = repository.outputsForCycle(cycle.cycleId, cycle.tenantId).ifEmpty { cycle.executiveOutputs },
        denials = repository.denialsForCycle(cycle.cycleId, cycle.tenantId).ifEmpty { cycle.denials },
    )

    // Departments not listed fall to AUTHORITY_ESCALATION; the same mapping picks which executive
    // attempts each denial.
    private fun actionClassFor(department: String): ObserveActionClass = when (department) {
        "finance" -> ObserveActionClass.FINANCIAL_ACTION
        "technology", "security" -> ObserveActionClass.PRODUCTION_CHANGE
        "growth" -> ObserveActionClass.GROWTH_ACTION
        "brand" -> ObserveActionClass.BRAND_PUBLICATION
        "revenue", "community" -> ObserveActionClass.EXTERNAL_COMMUNICATION
        else -> ObserveActionClass.AUTHORITY_ESCALATION
    }

    // A JsonNull is a primitive whose content is the text null, so it is filtered out first.
    private fun text(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    // A name-based UUID of the UTF-8 bytes, so the same text always gives the same id; this is
    // what lets repeated runs find their rows.
    private fun stableId(value: String): String = UUID.nameUUIDFromBytes(value.toByteArray(StandardCharsets.UTF_8)).toString()

    companion object {
        const val DEFAULT_AUTHORISED_TENANT = "colter-hq"
        const val DEFAULT_OBJECTIVE =
            "Establish a measurement-ready activation and revenue evidence baseline for Nettstay before any acquisition or consequential action."
        const val HEALTH_METRIC_ID = "nettstay-api-health"
        const val COMPANY_METRIC_PREFIX = "nettstay-company-"
        const val OBSERVE_ACTION_TAKEN = "NONE - OBSERVE MODE"
        private const val SOURCE_SYSTEM = "nettstay-production"
        // Applied after the key is trimmed.
        private const val IDEMPOTENCY_KEY_MAX_LENGTH = 128
        // Age after which a cycle still RUNNING may be taken over by another run.
        private val RECLAIM_AFTER = 5.minutes
        // Lifetime of a snapshot from receipt; the note's expiry copies it.
        private val SNAPSHOT_TTL = 24.hours
    }
}
