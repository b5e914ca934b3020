/*
 * Builds one tenant's founder snapshot by reading seven sources in a fixed order: Observe, Observe
 * history, shadow runs, company-brain decisions, company facts, commercial decisions and executive
 * outputs. Each read goes through a local wrapper that records exactly one status per source, so a
 * throwing source becomes ERROR while later sources still run. All evidence goes into one
 * insertion-ordered map shared by every section. Executive outputs depend on the cycle id from the
 * Observe read, so that read must come first. The overall status is derived from the seven
 * statuses at the end.
 */
package app.host.hq

import app.shared.contracts.http.HqSnapshotEvidenceDto
import app.shared.contracts.http.HqSnapshotMetricDto
import app.shared.contracts.http.HqSnapshotSourceStateDto
import app.shared.contracts.http.HqSnapshotStatusDto
import app.shared.contracts.http.HqSnapshotTrendPointDto
import java.util.LinkedHashMap
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Builds the founder's read-only snapshot from one authorised tenant's sources. Each source is read
 * on its own: a failing source is reported as ERROR and the rest of the snapshot still renders.
 */
class FounderSnapshotService(
    private val source: FounderSnapshotReadSource,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    val authorisedColterTenantId: String
        get() = source.authorisedTenantId

    fun snapshot(tenantId: String): FounderSnapshotDto {
        // Fails with IllegalArgumentException before any source is read, so another tenant's id
        // never reaches the source.
        require(tenantId == source.authorisedTenantId) { "Founder Snapshot is only available for its authorised tenant" }
        // One instant is taken per snapshot, so generatedAt and the executive-output age window
        // agree.
        val now = clock()
        // Insertion-ordered, so the returned evidence list follows the order in which sections
        // first cite each id.
        val evidence = LinkedHashMap<String, HqSnapshotEvidenceDto>()
        val statuses = mutableListOf<FounderSnapshotSourceStatus>()
        // Keeps read order; a source that returns an empty list still gets its key with an empty
        // list, and only a failing source leaves its key absent.
        val sections = linkedMapOf<String, List<FounderSnapshotItem>>()
        // Metrics and trends stay empty when their source failed or had nothing to report.
        var metrics = emptyList<HqSnapshotMetricDto>()
        var trends = emptyMap<String, List<HqSnapshotTrendPointDto>>()

        // Reads one source; an exception marks it ERROR by class name so no source detail leaks.
        fun <T> read(name: String, isEmpty: (T) -> Boolean, block: () -> T): T? =
            try {
                // isEmpty runs inside the try, so if it throws, the source is recorded as ERROR
                // rather than AVAILABLE.
                block().also { statuses += FounderSnapshotSourceStatus(name, if (isEmpty(it)) HqSnapshotSourceStateDto.EMPTY else HqSnapshotSourceStateDto.AVAILABLE) }
            } catch (failure: Exception) {
                statuses += FounderSnapshotSourceStatus(name, HqSnapshotSourceStateDto.ERROR, failure::class.simpleName)
                null
            }

        // Observe counts as EMPTY only when it has neither a cycle nor a snapshot; having just one
        // of them makes it AVAILABLE.
        val observe = read("observe", { it.cycle == null && it.snapshot == null }) { source.latestObserve(tenantId) }
        observe?.snapshot?.let { snapshot ->
            val snapshotRef = ObserveSnapshotEvidenceIdRef(evidence)(
                HqSnapshotEvidenceDto("observe-snapshot:${snapshot.snapshotId}", snapshot.sourceSystem, snapshot.snapshotId, snapshot.observedAt),
            )
            val metricRef = SnapshotEvidenceRef21(evidence)
            // Every metric cites the snapshot evidence, and it cites its own metric evidence only
            // when it has a source endpoint.
            metrics = snapshot.metrics.map { metric ->
                HqSnapshotMetricDto(
                    entityName = snapshot.sourceSystem,
                    category = metric.metricId,
                    label = metric.label,
                    value = metric.value,
                    observedAt = metric.observedAt,
                    evidenceRefs = listOf(snapshotRef) + listOfNotNull(metric.sourceEndpoint?.let { endpoint ->
                        metricRef(HqSnapshotEvidenceDto("observe-metric:${snapshot.snapshotId}:${metric.metricId}", snapshot.sourceSystem, endpoint, metric.observedAt))
                    }),
                )
            }.sortedWith(compareBy(SortedMetricEntityName, SortedMetricCategory, SortedMetricLabel))
        }
        observe?.cycle?.let { cycle ->
            val ref = ObserveEvidenceRef1(evidence)(HqSnapshotEvidenceDto("observe-cycle:${cycle.cycleId}", "observe", cycle.cycleId, cycle.completedAt ?: cycle.startedAt))
            // With no coordinated recommendation, the detail falls back to the cycle status, for
            // example "No coordinated recommendation (RUNNING).".
            sections["observe"] = listOf(
                FounderSnapshotItem(cycle.objective, cycle.coordinatedRecommendation ?: "No coordinated recommendation (${cycle.status}).", cycle.completedAt ?: cycle.startedAt, listOf(ref)),
            )
        }

        read("observeHistory", { it.isEmpty() }) { source.observeHistory(tenantId, HISTORY_LIMIT) }?.let { history ->
            val ref = HistoryEvidenceRef1(evidence)
            // The metric points from up to 30 snapshots are grouped by metricId. For example,
            // three snapshots that each carry "occupancy" give trends["occupancy"] three points,
            // sorted by the comparator.
            trends = history.flatMap { snapshot ->
                ref(HqSnapshotEvidenceDto("observe-snapshot:${snapshot.snapshotId}", snapshot.sourceSystem, snapshot.snapshotId, snapshot.observedAt))
                snapshot.metrics.map { it.metricId to HqSnapshotTrendPointDto(snapshot.observedAt, it.value) }
            }.groupBy({ it.first }, { it.second }).mapValues { (_, points) -> points.sortedWith(MapObserveMetricTrendPointComparator()) }
        }

        read("shadow", { it.isEmpty() }) { source.shadowHistory(tenantId, HISTORY_LIMIT) }?.let { runs ->
            val ref = ShadowRunEvidenceRef(evidence)
            sections["shadow"] = runs.map { run ->
                val runRef = ref(HqSnapshotEvidenceDto("shadow-run:${run.runId}", "nettstay-shadow", run.runId, run.completedAt ?: run.startedAt))
                FounderSnapshotItem(run.sharedObjective, "${run.status}: ${run.proposals.size} proposal(s)", run.completedAt ?: run.startedAt, listOf(runRef))
            }
        }

        read("companyBrain", { it.isEmpty() }) { source.companyBrainDecisions(tenantId) }?.let { decisions ->
            val ref = BrainDecisionsEvidenceRef(evidence)
            sections["companyBrain"] = decisions.map { decision ->
                val decisionRef = ref(HqSnapshotEvidenceDto("brain-decision:${decision.decisionId}", "company-brain", decision.decisionId, decision.effectiveDate))
                FounderSnapshotItem(decision.decisionId, "${decision.state} (owner ${decision.owner})", decision.effectiveDate, listOf(decisionRef))
            }
        }

        read("companyFacts", { it.isEmpty() }) { source.companyFacts(tenantId) }?.let { facts ->
            val ref = CompanyFactsEvidenceIdRef(evidence)
            // Facts are sorted before mapping. A fact without an evidence reference cites its own
            // factId as the evidence's reference.
            sections["companyFacts"] = facts.sortedWith(CompanyFactObservedAtComparator()).map { fact ->
                val factRef = ref(HqSnapshotEvidenceDto("company-fact:${fact.factId}", fact.source, fact.evidenceReference ?: fact.factId, fact.observedAt))
                FounderSnapshotItem(fact.claim, "${fact.classification}, ${fact.freshness}", fact.observedAt, listOf(factRef))
            }
        }

        read("commercialDecisions", { it.isEmpty() }) { source.commercialDecisions(tenantId) }?.let { decisions ->
            val ref = CommercialDecisionEvidenceRef(evidence)
            sections["commercialDecisions"] = decisions.sortedWith(CommercialDecisionDecidedAtComparator()).map { decision ->
                val decisionRef = ref(HqSnapshotEvidenceDto("commercial-decision:${decision.decisionId}", decision.executiveInstanceId, decision.decisionId, decision.decidedAt))
                FounderSnapshotItem(decision.decision, decision.reasoningSummary, decision.decidedAt, listOf(decisionRef))
            }
        }

        // The executive outputs read needs the cycle id, so it is skipped when Observe failed or
        // had no cycle.
        val cycleId = observe?.cycle?.cycleId
        if (cycleId == null) {
            // This EMPTY entry keeps the status count at seven, but the overall status then can no
            // longer be AVAILABLE.
            statuses += FounderSnapshotSourceStatus("executiveOutputs", HqSnapshotSourceStateDto.EMPTY, "no Observe cycle")
        } else {
            // Passes now and the 24-hour maximum age to the source, together with the cycle id.
            read("executiveOutputs", { it.isEmpty() }) { source.executiveOutputs(tenantId, now, EXECUTIVE_OUTPUT_MAX_AGE, cycleId) }?.let { outputs ->
                val ref = ExecutiveViewsEvidenceRef(evidence)
                sections["executiveViews"] = outputs.map { output ->
                    val outputRef = ref(HqSnapshotEvidenceDto("executive-output:${output.outputId}", output.executiveId, output.outputId, output.createdAt))
                    // The item text is the first recommendation, or else the first fact, or else a
                    // fixed placeholder.
                    FounderSnapshotItem(output.executiveName, output.recommendations.firstOrNull() ?: output.facts.firstOrNull() ?: "No recommendation recorded.", output.createdAt, listOf(outputRef))
                }
            }
        }

        // EMPTY and ERROR both count as not available. For example, five AVAILABLE statuses out of
        // seven give PARTIAL, and seven EMPTY statuses give UNAVAILABLE.
        val available = statuses.count { it.state == HqSnapshotSourceStateDto.AVAILABLE }
        val status = when (available) {
            // This case is checked first; the list always holds seven entries, so it never
            // collides with the 0 case.
            statuses.size -> HqSnapshotStatusDto.AVAILABLE
            0 -> HqSnapshotStatusDto.UNAVAILABLE
            else -> HqSnapshotStatusDto.PARTIAL
        }
        return FounderSnapshotDto(tenantId, status, now, statuses, metrics, trends, sections, evidence.values.toList())
    }

    companion object {
        private const val HISTORY_LIMIT = 30
        private val EXECUTIVE_OUTPUT_MAX_AGE = 24.hours

        /** Adds [dto] under its evidenceId unless that id is already held, and returns the id as the section's reference. */
        fun registerEvidence(evidence: LinkedHashMap<String, HqSnapshotEvidenceDto>, dto: HqSnapshotEvidenceDto): String {
            // The first registration of an id wins, so a later item that reuses the id gets the
            // reference but does not replace the stored evidence.
            evidence.putIfAbsent(dto.evidenceId, dto)
            return dto.evidenceId
        }
    }
}
