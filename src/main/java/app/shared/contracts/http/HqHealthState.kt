package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Component and overall health, worst last: HEALTHY < UNKNOWN < DEGRADED < UNAVAILABLE. */
@Serializable
enum class HqHealthState { HEALTHY, DEGRADED, UNAVAILABLE, UNKNOWN }
