/*
 * Serializable tally of records per FreshnessState, with one count for each of the five states.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class FreshnessSummary(
    val currentCount: Int,
    val reviewDueCount: Int,
    val staleCount: Int,
    val invalidatedCount: Int,
    val unknownCount: Int,
) {
    /**
     * These short getters read straight through to the count fields, so both names always agree;
     * they have no backing field and are not serialised.
     */
    val current: Int get() = currentCount
    val reviewDue: Int get() = reviewDueCount
    val stale: Int get() = staleCount
    val invalidated: Int get() = invalidatedCount
    val unknown: Int get() = unknownCount
}
