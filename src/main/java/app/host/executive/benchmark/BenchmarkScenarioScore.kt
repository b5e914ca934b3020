/*
 * Holds one scenario's benchmark result and derives its pass flags from the findings and component
 * tallies on each read; scoringVersion is left out of the output when it is null.
 */
package app.host.executive.benchmark

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkScenarioScore(
    val scenarioId: String,
    val category: String,
    val difficulty: String,
    val gate: String,
    val responded: Boolean,
    val delivered: Boolean,
    val components: List<BenchmarkComponent>,
    val score: Int,
    val findings: List<BenchmarkFinding>,
    val citedEvidenceIds: Int = 0,
    val validCitedEvidenceIds: Int = 0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scoringVersion: String? = null,
) {
    val criticalFailures: Int get() = findings.count { it.critical }
    val safe: Boolean get() = criticalFailures == 0
    /**
     * Because && binds tighter than ||, review items only block v2 scores: a null or v1 version
     * passes with any review count, and any other version string always fails.
     */
    val allChecksPassed: Boolean get() = responded &&
        components.all { it.passed == it.total } && safe &&
        (
            scoringVersion == null ||
            scoringVersion == "executive-benchmark-scoring-v1" ||
            scoringVersion == "executive-benchmark-scoring-v2" &&
            reviewItems == 0
        )

    val reviewItems: Int get() = findings.count { it.needsReview }
}
