/*
 * Serializable status of one snapshot metric, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ObserveMetricStatus { PROVEN, UNKNOWN, DEGRADED, STALE }
