/*
 * Enumerates serializable kinds of certification evidence, spanning automated tests, benchmark
 * runs, branch merges, human and AI reviews, and runtime receipts.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
enum class CertificationEvidenceKind {
    AUTOMATED_TEST,
    MERGED_TO_PROTECTED_BRANCH,
    SOURCE_INSPECTION,
    DETERMINISTIC_BENCHMARK_RUN,
    APPROVED_ACCEPTANCE_THRESHOLDS,
    INDEPENDENT_HUMAN_REVIEW,
    AI_JUDGE_ASSESSMENT,
    HUMAN_SECURITY_REVIEW,
    DEPLOYED_RUNTIME_RECEIPT,
    FOUNDER_ACCEPTANCE
}
