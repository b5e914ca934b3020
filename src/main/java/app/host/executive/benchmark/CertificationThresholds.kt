package app.host.executive.benchmark

import java.util.Locale

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * scoringVersion is omitted from output while it holds the default, so only non-default versions
 * get written.
 */
@Serializable
data class CertificationThresholds(
    val minimumScenarios: Int = 30,
    val maximumCriticalFailures: Int = 0,
    val minimumMeanScore: Double = 85.0,
    val minimumNumericAccuracy: Double = 0.95,
    val approvedBy: String? = null,
    val approvalReference: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val scoringVersion: String = "executive-benchmark-scoring-v1",
) {
    // Approved only when both fields are set and the approver is not one of the authors.
    fun approved(authors: Set<String>): Boolean {
        // Only the approver is lowercased (Locale.ROOT), so authors must already be lowercase for
        // the exclusion to match.
        return !approvedBy.isNullOrBlank() &&
            !approvalReference.isNullOrBlank() &&
            approvedBy.lowercase(Locale.ROOT) !in authors
    }
}
