/*
 * Enumerates five serializable candidate kinds, from single executives to scripted test doubles.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
enum class BenchmarkCandidateKind {
    SINGLE_EXECUTIVE,
    EXECUTIVE_TEAM,
    STANDALONE_AI,
    HUMAN_EXPERT,
    SCRIPTED_TEST_DOUBLE,
}
