package app.shared.contracts.http

import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The latest (or just-run) Live Observe cycle and its snapshot; both null before the first cycle. */
@Serializable
data class HqLiveObserveDto(
    val result: NettstayObserveSnapshot?,
    val cycle: LiveObserveCycle?,
    val retrievedAt: Instant,
)
