/*
 * Serializable grades of comparison evidence, declared from harness-test-only to independently
 * reviewed holdout.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
enum class ComparisonEvidenceGrade {
    HARNESS_TEST_ONLY,
    DEVELOPMENT_ONLY,
    HOLDOUT_EXPECTATIONS_UNREVIEWED,
    HOLDOUT_INDEPENDENTLY_REVIEWED
}
