/*
 * Gives the certification status with an explanation and the known limitations.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutivePerformanceDto(
    val certificationStatus: String,
    val statusExplanation: String,
    val knownLimitations: List<String>,
)
