/*
 * Lists the coarse health states, each serialized by its constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class HealthStatus { ONLINE, DEGRADED, OFFLINE, UNAVAILABLE }
