/*
 * Manages tenant-scoped benchmarks: a definition names the dimensions and comparator categories,
 * cases hang off a definition, and a run bundles case ids for assessment. The intended order is
 * defineBenchmark, addCase, startRun, recordAssessment and then completeRun. Each lookup goes
 * through the caller's tenant id, so records of other tenants surface as UnknownCommercialRecord.
 * Only definition creation and run completion write a commercial audit entry, through the shared
 * audit helper.
 */
package app.host.commercial

import app.host.persistence.BenchmarkRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkDimension
import app.shared.domain.BenchmarkRun
import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Benchmark layer. A benchmark is a defined case set. Assessments are only recorded against a declared
 * comparator identity with provenance, and incomplete runs cannot be completed.
 */
class BenchmarkService(
    private val repo: BenchmarkRepository,
    private val commercialRepo: CommercialRepository,
) {

    fun defineBenchmark(
        ctx: TenantContext,
        name: String,
        objective: String,
        dimensions: List<BenchmarkDimension>,
        comparatorCategories: List<ComparatorCategory>,
        traceId: String = newId(),
    ): BenchmarkDefinition {
        // New definitions always start at version 1 with a fresh id; the caller's traceId is
        // stored unchanged.
        val definition = BenchmarkDefinition(newId(), ctx.tenantId, name, objective, dimensions,
            comparatorCategories, version = 1, Clock.System.now(), traceId)
        repo.insertDefinition(definition)
        // The name is escaped before being spliced into the JSON payload so quotes or backslashes
        // in it cannot break the string.
        audit(ctx.tenantId, definition.definitionId, "BENCHMARK_DEFINED", """{"name":"${esc(name)}"}""")
        return definition
    }

    fun addCase(
        ctx: TenantContext,
        definitionId: String,
        title: String,
        inputSummary: String,
        expectedCharacteristics: List<String> = emptyList(),
        version: Int = 1,
        traceId: String = newId(),
    ): BenchmarkCase {
        // The lookup only guards existence within the tenant; its result is discarded.
        repo.loadDefinition(ctx.tenantId, definitionId) ?: throw UnknownCommercialRecord("benchmark definition", definitionId)
        val bc = BenchmarkCase(newId(), definitionId, ctx.tenantId, title, inputSummary,
            expectedCharacteristics, version, Clock.System.now(), traceId)
        repo.insertCase(bc)
        return bc
    }

    fun startRun(ctx: TenantContext, definitionId: String, caseIds: List<String>, traceId: String = newId()): BenchmarkRun {
        // An empty case list is rejected with IllegalArgumentException before any lookup or
        // insert.
        require(caseIds.isNotEmpty()) { "a run covers at least one case" }
        // Each id must load for this tenant; the first unknown one aborts the run before anything
        // is inserted.
        caseIds.forEach { repo.loadCase(ctx.tenantId, it) ?: throw UnknownCommercialRecord("benchmark case", it) }
        val run = BenchmarkRun(newId(), definitionId, ctx.tenantId, caseIds, BenchmarkRunStatus.COLLECTING,
            Clock.System.now(), traceId = traceId)
        repo.insertRun(run)
        return run
    }

    /** Records one reviewer's assessment against one declared comparator (provenance required). */
    fun recordAssessment(
        ctx: TenantContext,
        runId: String,
        caseId: String,
        comparator: ComparatorIdentity,
        reviewerId: String,
        assessments: List<DimensionAssessment>,
        traceId: String = newId(),
    ): BenchmarkAssessment {
        val run = repo.loadRun(ctx.tenantId, runId) ?: throw UnknownCommercialRecord("benchmark run", runId)
        // Only cases listed on the run can be assessed, keeping the completion check in
        // completeRun bounded to run.caseIds.
        require(caseId in run.caseIds) { "case $caseId is not part of run $runId" }
        // A blank or whitespace-only provenance is refused, so every stored assessment carries a
        // source for its comparator.
        require(comparator.provenance.isNotBlank()) { "comparator provenance is required (no fabricated comparators)" }
        // Only COLLECTING and UNDER_REVIEW runs accept assessments; any other status is refused.
        // Repeated assessments for the same case and comparator are not deduplicated.
        require(run.status == BenchmarkRunStatus.COLLECTING || run.status == BenchmarkRunStatus.UNDER_REVIEW) {
            "run $runId is ${run.status}; assessments refused"
        }
        val assessment = BenchmarkAssessment(newId(), runId, caseId, comparator, reviewerId, assessments,
            Clock.System.now(), traceId)
        repo.insertAssessment(assessment)
        return assessment
    }

    /**
     * Completes a run only when every case has an assessment for every declared comparator category;
     * otherwise throws [BenchmarkIncompleteException].
     */
    fun completeRun(ctx: TenantContext, runId: String, comparators: List<ComparatorIdentity>): BenchmarkRun {
        val run = repo.loadRun(ctx.tenantId, runId) ?: throw UnknownCommercialRecord("benchmark run", runId)
        val definition = repo.loadDefinition(ctx.tenantId, run.definitionId)
            ?: throw UnknownCommercialRecord("benchmark definition", run.definitionId)
        val assessments = repo.loadAssessments(runId)
        // Builds one "caseId:category" entry per case and category with no matching assessment.
        // With cases c1, c2, categories A, B and only a c1/A assessment, missing is [c1:B, c2:A,
        // c2:B]. Extra assessments for one pair still count as one.
        val missing = run.caseIds.flatMap { caseId ->
            definition.comparatorCategories
                .filter { category -> assessments.none { it.caseId == caseId && it.comparator.category == category } }
                .map { category -> "$caseId:$category" }
        }
        if (missing.isNotEmpty()) {
            throw BenchmarkIncompleteException("run $runId is missing assessments for: $missing")
        }
        // The run is copied rather than mutated; status and completion time change, everything
        // else is kept.
        val updated = run.copy(status = BenchmarkRunStatus.COMPLETE, completedAt = Clock.System.now())
        repo.updateRun(updated)
        audit(ctx.tenantId, runId, "BENCHMARK_COMPLETED", """{"cases":${run.caseIds.size}}""")
        return updated
    }

    /**
     * The run must belong to the caller's tenant; another tenant's run id is unknown here.
     */
    fun assessments(ctx: TenantContext, runId: String): List<BenchmarkAssessment> {
        // The tenant check runs first because loadAssessments is keyed by run id alone.
        repo.loadRun(ctx.tenantId, runId) ?: throw UnknownCommercialRecord("benchmark run", runId)
        return repo.loadAssessments(runId)
    }

    private fun audit(tenantId: String, aggregateId: String, eventType: String, payload: String) {
        commercialRepo.insertCommercialAudit(tenantId, eventType, "benchmark", aggregateId, payload)
    }

    /**
     * Backslashes are doubled before quotes are escaped; reversing the order would double the
     * backslash just added before each quote. For example a"b becomes a\"b.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
    /**
     * Random UUID strings serve for record ids and default trace ids alike.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
