/*
 * Groups the capability and executive evidence lists with the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqEvidenceDto(
    val capability: List<HqCapabilityEvidenceDto>,
    val executive: List<HqExecutiveEvidenceDto>,
    val generatedAt: Instant,
)
