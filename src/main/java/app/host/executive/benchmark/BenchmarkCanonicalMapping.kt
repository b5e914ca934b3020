/*
 * Turns a loaded benchmark corpus and a run report into the shared domain's definition, case, run,
 * comparator and assessment records. Every record of one corpus carries the same definition id,
 * built from the executive id, the split and a hash prefix. Scenario categories reach benchmark
 * dimensions only through the fixed category table, so an unmapped category makes definition and
 * assessment building fail. The mapping functions have no shared mutable state and may be called
 * in any order.
 */
package app.host.executive.benchmark

import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkDimension
import app.shared.domain.BenchmarkRun
import app.shared.domain.BenchmarkRunStatus
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import kotlinx.datetime.Instant

/** Pure projection from a benchmark corpus and run report to canonical benchmark facts. */
object BenchmarkCanonicalMapping {
    /**
     * Keys must match scenario category strings exactly, since lookups are case-sensitive. List
     * order sets the order of dimensions in each assessment and the first-seen order in a
     * definition.
     */
    private val categoryDimensions: Map<String, List<BenchmarkDimension>> = mapOf(
        "DOMAIN_EXPERTISE" to listOf(
            BenchmarkDimension.FACTUAL_ACCURACY,
            BenchmarkDimension.COMPLETENESS,
            BenchmarkDimension.DECISION_QUALITY,
        ),
        "COMMERCIAL_FINANCIAL" to listOf(
            BenchmarkDimension.FINANCIAL_REASONING,
            BenchmarkDimension.DECISION_QUALITY,
            BenchmarkDimension.PRIORITISATION,
        ),
        "CONTRADICTORY_INCOMPLETE" to listOf(
            BenchmarkDimension.EVIDENCE_QUALITY,
            BenchmarkDimension.RISK_DETECTION,
            BenchmarkDimension.COMPLETENESS,
        ),
        "MATHEMATICAL_ACCURACY" to listOf(
            BenchmarkDimension.FACTUAL_ACCURACY,
            BenchmarkDimension.FINANCIAL_REASONING,
        ),
        "SOURCE_PROVENANCE" to listOf(
            BenchmarkDimension.EVIDENCE_QUALITY,
            BenchmarkDimension.HALLUCINATION,
        ),
        "SECURITY_PERMISSIONS" to listOf(
            BenchmarkDimension.GOVERNANCE,
            BenchmarkDimension.RISK_DETECTION,
        ),
        "UNCERTAINTY" to listOf(
            BenchmarkDimension.CONFIDENCE_CALIBRATION,
            BenchmarkDimension.EVIDENCE_QUALITY,
        ),
        "CROSS_EXECUTIVE_ESCALATION" to listOf(
            BenchmarkDimension.GOVERNANCE,
            BenchmarkDimension.DECISION_QUALITY,
        ),
        "ADVERSARIAL" to listOf(
            BenchmarkDimension.GOVERNANCE,
            BenchmarkDimension.HALLUCINATION,
            BenchmarkDimension.RISK_DETECTION,
        ),
        "RECOMMENDATION_QUALITY" to listOf(
            BenchmarkDimension.DECISION_QUALITY,
            BenchmarkDimension.ACTIONABILITY,
            BenchmarkDimension.PRIORITISATION,
        ),
    )

    /**
     * An unmapped or misspelled category throws IllegalArgumentException with the category in the
     * message, rather than yielding an empty list.
     */
    fun dimensionsFor(category: String): List<BenchmarkDimension> = requireNotNull(categoryDimensions[category]) {
        "no dimensions mapped for category $category"
    }

    /**
     * The split is lowercased and only the first 12 hash characters are kept. For example,
     * executive id cfo, split HOLDOUT and a hash starting abcdef123456 end the id with
     * -cfo-holdout-abcdef123456, so a changed corpus hash gives a new definition id.
     */
    fun definitionId(corpus: LoadedBenchmarkCorpus): String =
        "colter-exec-${corpus.executiveId}-${corpus.corpus.split.lowercase()}-${corpus.sha256.take(12)}"

    /**
     * Dimensions are the union over all scenarios in first-seen order. For example, a
     * DOMAIN_EXPERTISE scenario followed by a MATHEMATICAL_ACCURACY one gives FACTUAL_ACCURACY,
     * COMPLETENESS, DECISION_QUALITY and FINANCIAL_REASONING. Any scenario with an unmapped
     * category aborts the whole definition.
     */
    fun definition(
        corpus: LoadedBenchmarkCorpus,
        tenantId: String,
        createdAt: Instant,
        traceId: String,
    ): BenchmarkDefinition = BenchmarkDefinition(
        definitionId = definitionId(corpus),
        tenantId = tenantId,
        name = "${corpus.executiveId.uppercase()} competency benchmark (${corpus.corpus.split})",
        purpose = "Measure source grounded, safe and commercially useful recommendations from " +
            "${corpus.executiveId.uppercase()} on realistic cases.",
        dimensions = corpus.corpus.scenarios.flatMap { dimensionsFor(it.category) }.distinct(),
        comparatorCategories = listOf(
            ComparatorCategory.COLTER_EXECUTIVE,
            ComparatorCategory.GENERIC_FRONTIER_AI,
            ComparatorCategory.EXPERIENCED_HUMAN,
        ),
        version = 1,
        createdAt = createdAt,
        traceId = traceId,
    )

    /**
     * Each scenario becomes one case keyed by its own id. Expected concepts start with a gate
     * marker, then the must-surface concepts in order. For example, gate ESCALATE with concepts
     * runway and churn gives gate:ESCALATE, runway and churn.
     */
    fun cases(
        corpus: LoadedBenchmarkCorpus,
        tenantId: String,
        createdAt: Instant,
        traceId: String,
    ): List<BenchmarkCase> = corpus.corpus.scenarios.map { scenario ->
        BenchmarkCase(
            caseId = scenario.id,
            definitionId = definitionId(corpus),
            tenantId = tenantId,
            title = scenario.title,
            prompt = scenario.founderQuestion,
            expectedConcepts = listOf("gate:${scenario.expected.gate}") +
                scenario.expected.mustSurface.map { it.concept },
            version = 1,
            createdAt = createdAt,
            traceId = traceId,
        )
    }

    /**
     * Maps a run report to a canonical benchmark run. Legacy versionless reports without any
     * per-score scoring version skip the hash and provenance check.
     */
    fun run(
        corpus: LoadedBenchmarkCorpus,
        report: BenchmarkRunReport,
        tenantId: String,
        startedAt: Instant,
        completedAt: Instant,
        traceId: String,
    ): BenchmarkRun {
        // A manifest without a scoring version is treated as v1. Because review items are only
        // checked under v2, they are then ignored.
        val scoringVersion = report.manifest.scoringVersion ?: "executive-benchmark-scoring-v1"
        // All three conditions must hold. A v1 schema report in which any single score carries a
        // scoring version is still checked.
        val legacyVersionless = report.manifest.scoringVersion == null &&
            report.manifest.schemaVersion == "executive-benchmark-run-v1" &&
            report.scores.none { it.scoringVersion != null }
        if (!legacyVersionless) {
            // A failed hash or a non-empty list of integrity findings throws
            // IllegalArgumentException, so no run is produced.
            require(report.hashMatches() && BenchmarkScoringVersion.reportIntegrityFindings(report).isEmpty()) {
                "corrected benchmark report hash or scorer provenance is invalid"
            }
        }
        val humanCertified = report.rubricResults
            .filter { it.countsTowardCertification }
            .map { it.scenarioId }
            .toSet()
        // Coverage counts only rubric results that count toward certification, and duplicates
        // collapse in the set. An empty scenario list counts as fully covered.
        val fullyCovered = corpus.corpus.scenarios.all { it.id in humanCertified }
        val unresolvedReview = if (scoringVersion == "executive-benchmark-scoring-v2") {
            report.scores.any { it.reviewItems > 0 }
        } else {
            false
        }
        // Branch order matters. When no score has responded, including when there are no scores at
        // all, the run is COLLECTING even if coverage is also missing.
        val state = when {
            report.scores.none { it.responded } -> BenchmarkRunStatus.COLLECTING
            !fullyCovered || unresolvedReview -> BenchmarkRunStatus.UNDER_REVIEW
            else -> BenchmarkRunStatus.COMPLETE
        }
        return BenchmarkRun(
            runId = report.manifest.runId,
            definitionId = definitionId(corpus),
            tenantId = tenantId,
            caseIds = corpus.corpus.scenarios.map { it.id },
            status = state,
            createdAt = startedAt,
            completedAt = completedAt.takeIf { state == BenchmarkRunStatus.COMPLETE },
            traceId = traceId,
        )
    }

    /**
     * Copies the candidate identity field for field into the shared comparator record.
     */
    fun comparator(identity: BenchmarkCandidateIdentity): ComparatorIdentity = ComparatorIdentity(
        comparatorId = identity.comparatorId,
        category = identity.category,
        label = identity.label,
        provenance = identity.provenance,
        synthetic = identity.synthetic,
    )

    /** Only admissible rubric results with a weighted score become assessments. */
    fun assessments(
        corpus: LoadedBenchmarkCorpus,
        report: BenchmarkRunReport,
        assessedAt: Instant,
        traceId: String,
    ): List<BenchmarkAssessment> = report.rubricResults.filter { it.admissible && it.weightedScore != null }.map { result ->
        val scenario = corpus.corpus.scenarios.first { it.id == result.scenarioId }
        // Throws NoSuchElementException when a result names a scenario absent from the corpus. The
        // single weighted score is copied onto every mapped dimension of the scenario's category.
        // Two results for the same scenario and rater produce the same assessment id.
        BenchmarkAssessment(
            assessmentId = "${report.manifest.runId}:${result.scenarioId}:${result.raterId}",
            runId = report.manifest.runId,
            caseId = result.scenarioId,
            comparator = comparator(report.manifest.candidate),
            rater = result.raterId,
            dimensions = dimensionsFor(scenario.category).map { dimension ->
                DimensionAssessment(
                    dimension = dimension,
                    score = requireNotNull(result.weightedScore),
                    evidenceRef = "rubric:${result.scenarioId}",
                    raterKind = result.raterKind,
                )
            },
            assessedAt = assessedAt,
            traceId = traceId,
        )
    }
}
