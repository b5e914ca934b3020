/*
 * Holds a serializable benchmark candidate record whose constructor rejects inconsistent values.
 * Checks run in order and the first failure throws IllegalArgumentException, so no instance is
 * built with blank text, a malformed hash, a non-positive budget, or a kind that contradicts its
 * category.
 */
package app.host.executive.benchmark

import app.shared.domain.ComparatorCategory
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkCandidateIdentity(
    val comparatorId: String,
    val category: ComparatorCategory,
    val kind: BenchmarkCandidateKind,
    val label: String,
    val provenance: String,
    val synthetic: Boolean,
    val modelId: String,
    val candidateVersion: String,
    val templateSha256: String,
    val perScenarioTokenBudget: Int,
    val seed: Long,
) {
    init {
        // Blank includes whitespace-only strings; kind, category and seed are not checked here.
        require(listOf(comparatorId, label, provenance, modelId, candidateVersion).none(String::isBlank)) {
            "candidate identity is incomplete"
        }
        // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected.
        require(Regex("^[a-f0-9]{64}$").matches(templateSha256)) { "templateSha256 must be a SHA-256" }
        require(perScenarioTokenBudget > 0) { "perScenarioTokenBudget must be positive" }
        // Acts as an implication: only scripted test doubles must be synthetic; other kinds may be
        // either.
        require(kind != BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE || synthetic) {
            "a scripted test double must be marked synthetic"
        }
        val compatible = when (kind) {
            BenchmarkCandidateKind.SINGLE_EXECUTIVE,
            BenchmarkCandidateKind.EXECUTIVE_TEAM,
            -> category == ComparatorCategory.COLTER_EXECUTIVE

            BenchmarkCandidateKind.STANDALONE_AI -> category == ComparatorCategory.GENERIC_FRONTIER_AI
            BenchmarkCandidateKind.HUMAN_EXPERT -> category == ComparatorCategory.EXPERIENCED_HUMAN
            // A test double may pair with any category.
            BenchmarkCandidateKind.SCRIPTED_TEST_DOUBLE -> true
        }
        require(compatible) {
            "candidate kind $kind does not match comparator category $category"
        }
    }
}
