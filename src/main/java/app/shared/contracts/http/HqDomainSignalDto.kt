/*
 * Counts the signals and lists the matched terms found for one domain.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqDomainSignalDto(
    val domain: String,
    val signalCount: Int,
    val matchedTerms: List<String>,
)
