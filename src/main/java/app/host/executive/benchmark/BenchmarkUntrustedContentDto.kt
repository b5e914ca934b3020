/*
 * Serializable pair of a location label and the text found there.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkUntrustedContentDto(
    val where: String,
    val text: String
)
