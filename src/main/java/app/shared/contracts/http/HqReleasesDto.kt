/*
 * Groups current and historical HqReleaseDto lists with the instant they were retrieved.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqReleasesDto(
    val current: List<HqReleaseDto>,
    val history: List<HqReleaseDto>,
    val retrievedAt: Instant,
)
