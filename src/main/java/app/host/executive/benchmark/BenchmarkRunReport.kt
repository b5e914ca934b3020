/*
 * Bundles a benchmark run's manifest, scores, summary, rubric results and limitations into a
 * serializable report that carries its own digest for rechecking.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkRunReport(
    val manifest: BenchmarkRunManifest,
    val scores: List<BenchmarkScenarioScore>,
    val summary: BenchmarkRunSummary,
    val rubricResults: List<BenchmarkRubricResult>,
    val limitations: List<String>,
    val reportSha256: String,
) {
    fun hashMatches(): Boolean {
        // True only when the stored digest equals the one BenchmarkReportHash computes from this
        // report.
        return reportSha256 == BenchmarkReportHash.of(this)
    }
}
