/*
 * Lists Live Observe cycles from the shared domain type with the instant they were retrieved.
 */
package app.shared.contracts.http

import app.shared.domain.LiveObserveCycle
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqLiveObserveHistoryDto(
    val items: List<LiveObserveCycle>,
    val retrievedAt: Instant,
)
