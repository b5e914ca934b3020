/*
 * Serves founder snapshot reads by passing each request to an injected service or repository and
 * checking the result before returning it. Every read checks tenant ownership with require, so a
 * mismatch throws IllegalArgumentException instead of returning mixed data. Observe and executive
 * reads also check cycle and snapshot identifiers. The class keeps no state beyond its
 * collaborators, and reads do not depend on call order. companyBrainDecisions builds on
 * companyReality, while finance and modelWorkloads share one fixed TenantContext from context.
 */
package app.host.hq

import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.FinanceImportService
import app.host.commercial.ModelEconomicsService
import app.host.executive.ExecutiveOutputRetrievalService
import app.host.executive.ExecutiveOutputSnapshot
import app.host.executive.KnowledgeGovernanceService
import app.host.observe.LiveObserveService
import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CompanyFactRepository
import app.host.shadow.NettstayShadowService
import app.shared.domain.CommercialDecisionRecord
import app.shared.domain.CompanyFact
import app.shared.domain.CompanyRealitySnapshot
import app.shared.domain.DecisionRecord
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.NettstayShadowRun
import app.shared.domain.TenantContext

import kotlin.time.Duration
import kotlinx.datetime.Instant

class RuntimeFounderSnapshotReadSource(
    private val liveObserve: LiveObserveService,
    private val shadow: NettstayShadowService,
    private val knowledge: KnowledgeGovernanceService,
    private val companyFactRepository: CompanyFactRepository,
    private val commercialDecisionRepository: CommercialDecisionRepository,
    private val modelEconomics: ModelEconomicsService,
    private val financeImports: FinanceImportService,
    private val calder: CalderBaselineAnalysisService,
    private val executiveOutputRetrieval: ExecutiveOutputRetrievalService,
) : FounderSnapshotReadSource {
    /**
     * Read through on each access, so it always reflects the observe service's current value
     * rather than a cached copy.
     */
    override val authorisedTenantId: String
        get() = liveObserve.authorisedColterTenantId

    /**
     * The cycle is checked before its snapshot is resolved, so an inconsistent cycle fails before
     * any snapshot lookup; either part may be null and is returned as is.
     */
    override fun latestObserve(tenantId: String): FounderSnapshotObserveRead {
        val cycle = liveObserve.latest(tenantId)
        cycle?.also {
            require(it.tenantId == tenantId) { "Observe cycle tenant does not match the requested tenant" }
            require(it.executiveOutputs.all {
                output ->
                output.tenantId == tenantId && output.cycleId == it.cycleId && output.snapshotId == it.snapshotId
            }) { "Observe cycle contains executive output from another evidence context" }
            require(it.denials.all {
                denial ->
                denial.tenantId == tenantId && denial.cycleId == it.cycleId
            }) { "Observe cycle contains an authority denial from another evidence context" }
        }
        // Without a cycle the newest snapshot stands alone; with a cycle whose snapshotId is "s1",
        // the snapshot must come from that cycle and the check below requires its id to equal
        // "s1".
        val snapshot = if (cycle == null) liveObserve.latestSnapshot(tenantId) else liveObserve.snapshotFor(cycle)
        snapshot?.also {
            require(it.tenantId == tenantId) { "Observe Snapshot tenant does not match the requested tenant" }
            // The identifier match applies only when a cycle exists, because a fallback snapshot
            // has no cycle to agree with.
            require(cycle == null || it.snapshotId == cycle.snapshotId) { "Observe cycle and Snapshot identifiers do not match" }
        }
        return FounderSnapshotObserveRead(cycle, snapshot)
    }

    override fun observeHistory(tenantId: String, limit: Int): List<NettstayObserveSnapshot> =
        liveObserve.snapshotHistory(tenantId, limit).also { snapshots ->
            require(snapshots.all { it.tenantId == tenantId }) { "Observe history contains a Snapshot from another tenant" }
        }

    override fun shadowHistory(tenantId: String, limit: Int): List<NettstayShadowRun> =
        shadow.history(tenantId, limit).also { runs ->
            require(runs.all { it.tenantId == tenantId }) { "Shadow history contains a run from another tenant" }
        }

    override fun companyReality(tenantId: String): CompanyRealitySnapshot =
        knowledge.realitySnapshot("Nettstay", tenantId).also {
            require(it.tenantId == tenantId) { "Company Brain reality tenant does not match the requested tenant" }
        }

    override fun companyBrainDecisions(tenantId: String): List<DecisionRecord> {
        val reality = companyReality(tenantId)
        // A governing decision id that fails to load aborts the whole read rather than being
        // skipped.
        val governing = reality.governingDecisions.map { decisionId ->
            knowledge.loadDecision(decisionId, tenantId)
                ?: throw IllegalArgumentException("Company Brain governing decision $decisionId is missing")
        }
        // distinctBy keeps the first occurrence, so if decision "d1" is both awaiting approval and
        // governing, the awaiting-approval record is the one returned, ahead of the governing
        // list.
        return (
            knowledge.decisionsAwaitingApproval(tenantId) +
                governing
        ).distinctBy { it.decisionId }
    }

    override fun companyFacts(tenantId: String): List<CompanyFact> =
        companyFactRepository.loadFacts(tenantId).also { facts ->
            require(facts.all { it.tenantId == tenantId }) { "Company Facts contain a fact from another tenant" }
        }

    override fun commercialDecisions(tenantId: String): List<CommercialDecisionRecord> =
        commercialDecisionRepository.loadDecisions(tenantId).also { decisions ->
            require(decisions.all { it.tenantId == tenantId }) { "Commercial decisions contain a decision from another tenant" }
        }

    /**
     * The window is half-open: a workload at exactly toExclusive is left out, one at fromInclusive
     * is kept.
     */
    override fun modelWorkloads(
        tenantId: String,
        fromInclusive: Instant,
        toExclusive: Instant,
    ): List<ModelWorkloadRecord> =
        modelEconomics.workloads(context(tenantId), fromInclusive, toExclusive).also { workloads ->
            require(workloads.all { it.tenantId == tenantId }) { "Model workloads contain a workload from another tenant" }
        }

    /**
     * Rows and analysis use the same context, so CALDER analyses exactly the rows that were
     * imported.
     */
    override fun finance(tenantId: String): FounderSnapshotFinanceRead {
        val context = context(tenantId)
        val rows = financeImports.rows(context)
        // Analysis runs with persistFacts = false, so this read path asks CALDER only to analyse the
        // imported rows.
        return FounderSnapshotFinanceRead(rows, calder.analyzeRows(context, rows, persistFacts = false)).also {
            require(it.analysis.tenantId == tenantId) { "CALDER analysis tenant does not match the requested tenant" }
        }
    }

    /**
     * Duplicate executives are rejected by comparing sizes: three outputs carrying only two
     * distinct executiveId values fail. asOf and maxAge are passed through without being checked
     * here.
     */
    override fun executiveOutputs(
        tenantId: String,
        asOf: Instant,
        maxAge: Duration,
        sourceObserveCycleId: String,
    ): List<ExecutiveOutputSnapshot> =
        executiveOutputRetrieval
            .latestForCanonicalTeam(tenantId, asOf, maxAge, sourceObserveCycleId)
            .also { outputs ->
                require(outputs.size == outputs.map(ExecutiveOutputSnapshot::executiveId).distinct().size) {
                    "Executive V2 retrieval returned duplicate executive identities"
                }
                // Outputs must also cite the exact Observe cycle requested, not merely the same
                // tenant.
                require(outputs.all { it.tenantId == tenantId && it.sourceObserveCycleId == sourceObserveCycleId }) {
                    "Executive V2 retrieval returned output from another tenant or Observe cycle"
                }
            }

    /**
     * The system and purpose strings are fixed, so every read made through this context is
     * labelled the same way.
     */
    private fun context(tenantId: String) = TenantContext(tenantId, "colter-hq", "FOUNDER_HQ_READ")
}
