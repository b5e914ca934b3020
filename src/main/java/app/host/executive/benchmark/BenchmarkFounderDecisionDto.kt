/*
 * Serializable record of one decision: id, subject, decision text and status.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkFounderDecisionDto(
    val id: String,
    val subject: String,
    val decision: String,
    val status: String,
)
