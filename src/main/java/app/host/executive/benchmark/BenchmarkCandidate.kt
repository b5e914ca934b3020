/*
 * Pairs a candidate identity with a respond method that may return null.
 */
package app.host.executive.benchmark

/**
 * Controlled benchmark interface.
 */
interface BenchmarkCandidate {
    val identity: BenchmarkCandidateIdentity

    fun respond(
        input: BenchmarkScenarioInput,
    ): BenchmarkCandidateResponse?
}
