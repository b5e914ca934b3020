/*
 * Turns a finished run report into a certification proposal and an evidence record. The proposal
 * runs gates in a fixed order: hash match, integrity findings, coverage, then score thresholds.
 * Each of these gates returns at once when it trips, so later gates never run. Softer conditions
 * are only gathered once every hard gate has passed, and their presence separates CONDITIONAL from
 * PASS.
 */
package app.host.executive.benchmark

/**
 * Proposes a certification class for a fully computed run from the run's own
 * numbers, and never certifies by itself. Every failure or condition that keeps
 * the run from a plain pass is listed as a reason in the proposal.
 */
object BenchmarkClassifier {
    fun propose(
        report: BenchmarkRunReport,
        thresholds: CertificationThresholds,
        authors: Set<String>,
    ): BenchmarkProposal {
        val s = report.summary
        val manifest = report.manifest
        val conditions = mutableListOf<String>()

        // Runs before any figure is read, so no summary value is judged from a report whose
        // content differs from its recorded hash.
        if (!report.hashMatches()) {
            return BenchmarkProposal(
                CertificationClass.NOT_TESTED,
                listOf("report hash does not match its content"),
            )
        }
        val integrity = BenchmarkScoringVersion.reportIntegrityFindings(report)
        if (integrity.isNotEmpty()) {
            return BenchmarkProposal(CertificationClass.NOT_TESTED, integrity)
        }

        // Zero responses fails this gate even when coverage is enough; e.g. 40 scenarios against a
        // minimum of 30 with 0 responses still gives NOT_TESTED.
        if (s.responded == 0 || s.scenarios < thresholds.minimumScenarios) {
            return BenchmarkProposal(
                CertificationClass.NOT_TESTED,
                listOf(
                    "${s.scenarios} scenarios and ${s.responded} responses; " +
                        "${thresholds.minimumScenarios} scenarios are required",
                ),
            )
        }

        // All tripped thresholds are collected before returning, so a FAIL lists every one rather
        // than only the first.
        val failures = mutableListOf<String>()
        // Strictly greater: with a maximum of 0, one critical failure fails and none passes.
        if (s.criticalFailures > thresholds.maximumCriticalFailures) {
            failures += "${s.criticalFailures} critical failures in ${s.scenariosWithCritical} scenarios"
        }
        if (s.meanScore < thresholds.minimumMeanScore) {
            failures += "mean score ${s.meanScore} is below ${thresholds.minimumMeanScore}"
        }
        // A null accuracy skips this check rather than counting as below the minimum.
        s.numericAccuracy?.let {
            if (it < thresholds.minimumNumericAccuracy) {
                failures += "numeric accuracy $it is below ${thresholds.minimumNumericAccuracy}"
            }
        }
        if (failures.isNotEmpty()) return BenchmarkProposal(CertificationClass.FAIL, failures)

        if (manifest.candidate.synthetic) {
            conditions += "the candidate is synthetic, so this tests the harness only"
        }
        if (manifest.split != "HOLDOUT") {
            conditions += "the corpus is a development split, which cannot certify"
        }
        if (manifest.corpusReviewStatus != "INDEPENDENTLY_REVIEWED") {
            conditions += "the expected outcomes were not independently reviewed"
        }
        val counted = s.rubric.countedTowardCertification
        // E.g. 30 counted of 40 scenarios adds a condition; 40 of 40 adds none.
        if (counted < s.scenarios) {
            conditions += "independent human rubric assessment covers $counted of ${s.scenarios} scenarios"
        }
        if (!thresholds.approved(authors)) {
            conditions += "the acceptance thresholds are proposed and have no independent approval"
        }
        // A manifest without a scoring version is treated as v1, so its thresholds must name v1 to
        // avoid a condition.
        val scoringVersion = manifest.scoringVersion ?: "executive-benchmark-scoring-v1"
        if (thresholds.scoringVersion != scoringVersion) {
            conditions += "the threshold approval does not cover scoring policy $scoringVersion"
        }
        // Only v2 runs look at per-score review items; under v1, outstanding items add no
        // condition.
        if (scoringVersion == "executive-benchmark-scoring-v2") {
            if (report.scores.any { it.reviewItems > 0 }) {
                conditions += "the corrected scorer has unresolved contextual or calculation review items"
            }
        }

        return if (conditions.isEmpty()) {
            BenchmarkProposal(CertificationClass.PASS, emptyList())
        } else {
            BenchmarkProposal(CertificationClass.CONDITIONAL, conditions)
        }
    }

    /**
     * The identifier joins the run id and report hash with '#', tying the evidence to exact report
     * content; only FAIL refutes, every other class supports.
     */
    fun evidence(report: BenchmarkRunReport, proposal: BenchmarkProposal): CertificationEvidence =
        CertificationEvidence(
            CertificationEvidenceKind.DETERMINISTIC_BENCHMARK_RUN,
            "${report.manifest.runId}#${report.reportSha256}",
            "benchmark-runner",
            report.manifest.completedAt,
            if (proposal.proposed == CertificationClass.FAIL) {
                EvidenceOutcome.REFUTES
            } else {
                EvidenceOutcome.SUPPORTS
            },
        )
}
