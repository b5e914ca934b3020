/*
 * Five integer tallies of notes by freshness: current, review due, stale, invalidated and unknown.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqRealityFreshnessDto(
    val current: Int,
    val reviewDue: Int,
    val staleNotes: Int,
    val invalidatedNotes: Int,
    val unknownNotes: Int,
)
