/*
 * Serializable pairing of a proposed certification class with a list of reasons.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkProposal(
    val proposed: CertificationClass,
    val reasons: List<String>,
)
