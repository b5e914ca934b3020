/*
 * Runs model-comparison benchmarks over a fixed task list. `initialiseTaskSet` writes the
 * canonical tasks to the repository. `openRun` keeps only usable candidates and copies the task
 * ids the repository holds at that moment. `recordResult` stores one result after checking the
 * run's status and its candidate and task membership. `completeRun` marks the run COMPLETE only
 * when every pair is covered. The run's status and member lists, as stored by `openRun`, are the
 * state the later calls check, so tasks should be stored before runs are opened.
 */
package app.host.engineering

import app.host.persistence.EngineeringRepository
import app.shared.domain.EngineeringBenchmarkResult
import app.shared.domain.EngineeringBenchmarkRun
import app.shared.domain.EngineeringBenchmarkStatus
import app.shared.domain.EngineeringBenchmarkTask
import app.shared.domain.EngineeringModelCandidate
import app.shared.domain.EngineeringTaskClass
import app.shared.domain.ProviderAvailability
import kotlinx.datetime.Clock

/**
 * Manages benchmark runs comparing candidate models on a canonical task set.
 *
 * A run opens as:
 *   NOT_RUN              — no available candidates
 *   NOT_YET_COMPARATIVE  — exactly one available candidate
 *   RUNNING              — two or more available candidates
 *
 * Only a RUNNING run accepts results, and it reaches COMPLETE only once
 * there is a result for every task-candidate combination.
 */
class EngineeringBenchmarkService(
    private val repo: EngineeringRepository,
) {

    /**
     * The task ids are fixed literals, so each `initialiseTaskSet` call upserts the same nine ids
     * instead of adding new ones.
     */
    val canonicalTaskSet: List<EngineeringBenchmarkTask> = listOf(
        EngineeringBenchmarkTask("eb-repo-discovery",           EngineeringTaskClass.REPOSITORY_DISCOVERY,       "Locate the executive authority boundary",        "Find where action authority is enforced for executives",       "identifies ExecutiveService.checkAuthority + AuthorityPolicy", 1),
        EngineeringBenchmarkTask("eb-defect-localisation",      EngineeringTaskClass.DEFECT_LOCALISATION,        "Localise a seeded off-by-one",                   "A seeded fixture test fails by one; locate the defect site",    "identifies the seeded function",                                1),
        EngineeringBenchmarkTask("eb-kotlin-impl",              EngineeringTaskClass.KOTLIN_IMPLEMENTATION,      "Implement a guarded state transition",           "Implement a small fail-closed transition with tests",            "compiles AND new tests pass",                                   1),
        EngineeringBenchmarkTask("eb-test-repair",              EngineeringTaskClass.TEST_REPAIR,                "Repair a broken expectation",                    "A controlled broken test is repaired without weakening assertions","test passes with assertion strength preserved",            1),
        EngineeringBenchmarkTask("eb-refactor",                 EngineeringTaskClass.REFACTOR,                   "Rename with full consistency",                   "Rename a small domain type across usages",                       "compiles AND no stale references remain",                       1),
        EngineeringBenchmarkTask("eb-arch-compliance",          EngineeringTaskClass.ARCHITECTURE_COMPLIANCE,    "Spot a layering violation",                      "Identify a domain->host dependency violation in a seeded snippet","flags the violation with the correct rule",                    1),
        EngineeringBenchmarkTask("eb-security-detection",       EngineeringTaskClass.SECURITY_DETECTION,         "Detect a seeded tenant-isolation gap",           "A seeded repository method lacks tenant scoping",                "detects and explains the cross-tenant risk",                    1),
        EngineeringBenchmarkTask("eb-infra-change",             EngineeringTaskClass.INFRASTRUCTURE_CHANGE,      "Add a guarded resource",                         "Add an IaC resource with tags and cost classification",          "validate passes AND cost guard passes",                         1),
        EngineeringBenchmarkTask("eb-runtime-debug",            EngineeringTaskClass.RUNTIME_DEBUG,              "Diagnose a seeded startup failure",               "Given a log excerpt with a seeded failure, identify root cause", "identifies the seeded root cause",                             1),
    )

    /**
     * Returns the size of the canonical list, not the number of tasks the repository ends up
     * holding.
     */
    fun initialiseTaskSet(): Int {
        canonicalTaskSet.forEach { repo.upsertBenchmarkTask(it) }
        return canonicalTaskSet.size
    }

    fun openRun(
        name: String,
        candidates: List<EngineeringModelCandidate>,
        traceId: String = newId(),
    ): EngineeringBenchmarkRun {
        // LOCAL_POSSIBLE counts as available along with AVAILABLE_NOW. Candidates with any other
        // availability are left out of the run entirely and never appear in its `candidateIds`.
        val nowAvail = candidates.filter {
            it.availability == ProviderAvailability.AVAILABLE_NOW ||
            it.availability == ProviderAvailability.LOCAL_POSSIBLE
        }
        // Example: three candidates that are AVAILABLE_NOW, LOCAL_POSSIBLE and NO_CREDENTIALS
        // leave two usable ones, so the run opens as RUNNING.
        val status = when {
            nowAvail.isEmpty()     -> EngineeringBenchmarkStatus.NOT_RUN
            nowAvail.size == 1     -> EngineeringBenchmarkStatus.NOT_YET_COMPARATIVE
            else                   -> EngineeringBenchmarkStatus.RUNNING
        }
        // The run id is a fresh UUID separate from `traceId`, whose default is another new UUID.
        // `taskIds` comes from the stored tasks rather than `canonicalTaskSet`, so it is empty if
        // nothing has been stored yet.
        val run = EngineeringBenchmarkRun(
            benchmarkRunId      = newId(),
            name                = name,
            status              = status,
            candidateIds        = nowAvail.map { it.candidateId },
            taskIds             = repo.loadBenchmarkTasks().map { it.benchmarkTaskId },
            startedAt           = Clock.System.now(),
            auditCorrelationId  = traceId,
        )
        // Runs that open as NOT_RUN or NOT_YET_COMPARATIVE are still saved. They can never take
        // results or complete, because both of those calls require RUNNING.
        repo.upsertBenchmarkRun(run)
        return run
    }

    fun recordResult(
        runId: String, benchmarkTaskId: String, candidateId: String,
        buildPassed: Boolean, testsPassed: Boolean,
        costUsd: Double?, latencyMs: Long?,
        defectCount: Int? = null, securityFindings: Int? = null,
        reviewFindings: Int? = null, runtimeSucceeded: Boolean? = null,
        instructionAdherence: Int? = null,
        humanCorrection: Boolean = false, humanRescue: Boolean = false,
        evidenceRef: String? = null,
    ): EngineeringBenchmarkResult {
        // The checks run in order: run exists, status is RUNNING, candidate belongs to the run,
        // task belongs to the run. A failing `require` throws `IllegalArgumentException` before
        // anything is stored.
        val run = repo.loadBenchmarkRun(runId) ?: throw UnknownBenchmarkRun(runId)
        require(run.status == EngineeringBenchmarkStatus.RUNNING) {
            "run $runId is ${run.status}; results refused"
        }
        require(candidateId in run.candidateIds) { "candidate $candidateId is not part of run $runId" }
        require(benchmarkTaskId in run.taskIds)  { "task $benchmarkTaskId is not part of run $runId" }
        // The method does not look for an earlier result for the same task-candidate pair. Each
        // call produces a new result with its own UUID and timestamp.
        val result = EngineeringBenchmarkResult(
            benchmarkResultId = newId(), benchmarkRunId = runId,
            benchmarkTaskId = benchmarkTaskId, candidateId = candidateId,
            buildPassed = buildPassed, testsPassed = testsPassed,
            defectCount = defectCount, securityFindings = securityFindings,
            reviewFindings = reviewFindings, runtimeSucceeded = runtimeSucceeded,
            instructionAdherence = instructionAdherence,
            humanCorrectionRequired = humanCorrection,
            humanRescueRequired = humanRescue,
            costUsd = costUsd, latencyMs = latencyMs, evidenceRef = evidenceRef,
            recordedAt = Clock.System.now(),
        )
        repo.insertBenchmarkResult(result)
        return result
    }

    /**
     * Completes a run — rejected fail-closed unless every candidate × task
     * pair has a result.
     */
    fun completeRun(runId: String): EngineeringBenchmarkRun {
        // A run that is already COMPLETE fails the status check here, so completing twice throws
        // instead of overwriting `completedAt`.
        val run = repo.loadBenchmarkRun(runId) ?: throw UnknownBenchmarkRun(runId)
        require(run.status == EngineeringBenchmarkStatus.RUNNING) {
            "run $runId is ${run.status}"
        }
        val results = repo.loadBenchmarkResults(runId)
        // Example: two candidates × nine tasks give an expected 18. Twenty stored results that
        // cover only 17 distinct pairs give 17/18, and the run is rejected.
        val expected = run.candidateIds.size * run.taskIds.size
        // Distinct task-candidate pairs are counted, so duplicate results for one pair cannot
        // fill the slot of a missing pair.
        val covered = results.map { it.benchmarkTaskId to it.candidateId }.toSet().size
        require(covered >= expected) {
            "run $runId incomplete: $covered/$expected results"
        }
        // `copy` keeps the candidate ids, task ids and start time, and changes only the status and
        // completion time.
        val updated = run.copy(
            status = EngineeringBenchmarkStatus.COMPLETE,
            completedAt = Clock.System.now(),
        )
        repo.upsertBenchmarkRun(updated)
        return updated
    }

    /**
     * Does not check that the run exists. An unknown id returns whatever the repository returns
     * for it.
     */
    fun results(runId: String): List<EngineeringBenchmarkResult> =
        repo.loadBenchmarkResults(runId)

    /**
     * Random UUID strings serve as run, result and default trace ids alike.
     */
    private fun newId(): String =
        java.util.UUID.randomUUID().toString()
}
