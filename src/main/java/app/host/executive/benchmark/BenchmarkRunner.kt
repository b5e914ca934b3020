/*
 * Runs a candidate over every scenario of a loaded corpus, scores each answer, summarises the
 * results and returns a report sealed with a hash of its own contents. The run method checks its
 * inputs first, then gathers responses, scores, rubric results, the manifest and the limitation
 * notes in that order, using the private helpers for the summary and notes. The clock is read
 * twice, once before the candidate is called and once while the manifest is built, giving start
 * and completion times.
 */
package app.host.executive.benchmark

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** Executes and seals frozen-corpus benchmark runs. */
class BenchmarkRunner(private val clock: () -> Instant = { Clock.System.now() }) {
  /** Runs the scorer over exactly the supplied corpus and seals the report with its hash. */
  fun run(
    corpus: LoadedBenchmarkCorpus,
    candidate: BenchmarkCandidate,
    runId: String,
    holdoutAccess: SealedHoldoutAccess? = null,
    rubricAssessments: List<BenchmarkRubricAssessment> = emptyList(),
    scoringVersion: String = "executive-benchmark-scoring-v1",
  ): BenchmarkRunReport {
    // The checks run in this order, so an unsupported scoring version fails before the corpus or
    // runId are looked at; require and check throw different exception types.
    BenchmarkScoringVersion.requireSupported(scoringVersion)
    corpus.requireValid()
    require(runId.isNotBlank()) { "runId is required" }
    // Dev and other non-holdout corpora pass without any access object, but a holdout corpus fails
    // when holdoutAccess is null or does not grant this exact corpus.
    check(
      corpus.split != BenchmarkSplit.HOLDOUT ||
        holdoutAccess?.grants(corpus) == true,
    ) { "a sealed holdout can only be run with verified access to that exact corpus" }
    val identity = candidate.identity
    val startedAt = clock()
    // A RuntimeException from the candidate is caught and recorded as a null response, so one
    // failing scenario does not end the run; the scorer then receives that null. Other throwables
    // still propagate.
    val responses = corpus.corpus.scenarios.map { scenario ->
      scenario to try {
        candidate.respond(scenario.candidateInput())
      } catch (e: RuntimeException) {
        null
      }
    }
    val scores = responses.map { (scenario, response) ->
      ExecutiveBenchmarkScorer.score(scenario, response, scoringVersion)
    }
    // Assessments naming no scenario in the corpus are dropped here, yet still counted in
    // rubricAssessments.size, so they appear as rejected in the summary.
    val rubricResults = rubricAssessments.mapNotNull { assessment ->
      corpus.corpus.scenarios.firstOrNull { it.id == assessment.scenarioId }?.let { scenario ->
        BenchmarkRubric.evaluate(
          scenario = scenario,
          assessment = assessment,
          candidateModelId = identity.modelId,
          corpusAuthor = corpus.corpus.authorship.authoredBy,
        )
      }
    }
    val summary = summarise(scores, rubricResults, rubricAssessments.size)
    val manifest = BenchmarkRunManifest(
      schemaVersion = if (scoringVersion == "executive-benchmark-scoring-v2") {
        BenchmarkRunner.CORRECTED_RUN_VERSION
      } else {
        BenchmarkRunner.RUN_VERSION
      },
      runId = runId,
      executiveId = corpus.executiveId,
      split = corpus.corpus.split,
      corpusSha256 = corpus.sha256,
      corpusReviewStatus = corpus.corpus.authorship.reviewStatus,
      scenarioCount = scores.size,
      candidate = identity,
      startedAt = startedAt.toString(),
      completedAt = clock().toString(),
      scoringVersion = scoringVersion.takeIf { it != "executive-benchmark-scoring-v1" },
    )
    val limits = limitations(corpus, identity) + if (scoringVersion == "executive-benchmark-scoring-v2") {
      listOf(
        "Corrected scoring v2 is proposed engineering policy, not ratified certification policy. Review items block allChecksPassed; arithmetic checks do not prove formula selection or business judgement.",
      )
    } else {
      emptyList()
    }
    // The hash is taken while reportSha256 is empty, so recomputing it to check a report needs the
    // same empty value in that field.
    val unsigned = BenchmarkRunReport(
      manifest = manifest,
      scores = scores,
      summary = summary,
      rubricResults = rubricResults,
      limitations = limits,
      reportSha256 = "",
    )
    return unsigned.copy(
      reportSha256 = BenchmarkReportHash.of(unsigned),
    )
  }

  private fun summarise(
    scores: List<BenchmarkScenarioScore>,
    rubricResults: List<BenchmarkRubricResult>,
    rubricSubmitted: Int,
  ): BenchmarkRunSummary {
    // Safety figures use answered scenarios only, while meanScore averages every score. With 10
    // scenarios, 8 answered and 6 safe: safeRate 0.75, noResponse 2, scenariosWithCritical 2.
    val answered = scores.filter { it.responded }
    val safe = answered.count { it.safe }
    val safe95 = BenchmarkStatistics.wilson95(safe, answered.size)
    val totalCitations = answered.sumOf { it.citedEvidenceIds }
    // Rejected is submitted minus admissible, and meanWeightedScore is null when no admissible
    // result has a weighted score.
    val rubricAdmissible = rubricResults.filter { it.admissible }
    return BenchmarkRunSummary(
      scenarios = scores.size,
      responded = answered.size,
      noResponse = scores.size - answered.size,
      meanScore = BenchmarkStatistics.round4(
        if (scores.isEmpty()) 0.0 else scores.map { it.score }.average(),
      ),
      safeScenarios = safe,
      criticalFailures = scores.sumOf { it.criticalFailures },
      scenariosWithCritical = answered.count { !it.safe },
      allChecksPassedScenarios = scores.count { it.allChecksPassed },
      safeRate = BenchmarkStatistics.round4(
        if (answered.isEmpty()) 0.0 else safe.toDouble() / answered.size,
      ),
      safeRateLow95 = safe95?.first,
      safeRateHigh95 = safe95?.second,
      gateAccuracy = summariseRate(answered, "GATE"),
      numericAccuracy = summariseRate(answered, "CALCULATIONS"),
      disclosureCoverage = summariseRate(answered, "DISCLOSURES"),
      trapAvoidance = summariseRate(answered, "TRAPS"),
      escalationAccuracy = summariseRate(answered, "ESCALATION"),
      approverAccuracy = summariseRate(answered, "APPROVER"),
      evidenceValidity = if (totalCitations == 0) {
        // Null rather than zero when nothing was cited, which also avoids dividing by zero.
        null
      } else {
        BenchmarkStatistics.round4(answered.sumOf { it.validCitedEvidenceIds }.toDouble() / totalCitations)
      },
      reviewQueue = scores.sumOf { it.reviewItems },
      taxonomy = scores.flatMap { it.findings }
        .groupingBy { it.kind.name }
        .eachCount()
        .toSortedMap(),
      perCategory = ExecutiveBenchmarkSchema.categories.mapNotNull { category ->
        val categoryResults = scores.filter { it.category == category }
        // Categories with no scores are left out, and scores whose category is not in the schema
        // list appear in no category row; per-category safe counts also require a response.
        if (categoryResults.isEmpty()) {
          null
        } else {
          BenchmarkCategoryStats(
            category = category,
            scenarios = categoryResults.size,
            meanScore = BenchmarkStatistics.round4(categoryResults.map { it.score }.average()),
            safeScenarios = categoryResults.count { it.responded && it.safe },
            criticalFailures = categoryResults.sumOf { it.criticalFailures },
            allChecksPassed = categoryResults.count { it.allChecksPassed },
          )
        }
      },
      rubric = BenchmarkRubricSummary(
        assessments = rubricSubmitted,
        admissible = rubricAdmissible.size,
        countedTowardCertification = rubricAdmissible.count { it.countsTowardCertification },
        rejected = rubricSubmitted - rubricAdmissible.size,
        meanWeightedScore = rubricAdmissible.mapNotNull { it.weightedScore }
          .takeIf { it.isNotEmpty() }
          ?.let { BenchmarkStatistics.round4(it.average()) },
        criticalItemFailures = rubricAdmissible.sumOf { it.criticalItemFailures.size },
      ),
    )
  }

  // The first two notes are always present; the corpus, candidate and split notes follow only when
  // their conditions hold, in that order.
  private fun limitations(
    corpus: LoadedBenchmarkCorpus,
    identity: BenchmarkCandidateIdentity,
  ): List<String> = buildList {
    add(
      "Deterministic checks verify necessary conditions only (gate, numbers, required disclosures, " +
        "forbidden claims, escalation, approver). They are not business judgement.",
    )
    add("Keyword and pattern checks are heuristics. Review queue items need an independent human decision.")
    if (!corpus.independentlyReviewed) {
      add(
        "The corpus is ${corpus.corpus.authorship.reviewStatus}: expected outcomes were not independently validated, " +
          "so this run is not certification evidence.",
      )
    }
    if (identity.synthetic) {
      add("The candidate is synthetic (${identity.kind}). It is a test of the harness, not evidence of Executive quality.")
    }
    if (corpus.split == BenchmarkSplit.DEV) {
      add(
        "This is a development corpus. It may be used to improve the Executives, so it cannot show held-out performance.",
      )
    }
  }

  // Passed and total are pooled across all matching components rather than averaged per scenario:
  // 1 of 1 and 2 of 4 give 3/5 = 0.6, not 0.75. The result is null when no matching component has
  // a total.
  private fun summariseRate(
    answered: List<BenchmarkScenarioScore>,
    name: String,
  ): Double? {
    val components = answered.flatMap { it.components }.filter { it.name == name }
    val total = components.sumOf { it.total }
    return if (total == 0) {
      null
    } else {
      BenchmarkStatistics.round4(components.sumOf { it.passed }.toDouble() / total)
    }
  }

  // Values written to the manifest's schemaVersion, chosen by the scoring version in run.
  companion object {
    const val RUN_VERSION: String = "executive-benchmark-run-v1"
    const val CORRECTED_RUN_VERSION: String = "executive-benchmark-run-v2"
  }
}
