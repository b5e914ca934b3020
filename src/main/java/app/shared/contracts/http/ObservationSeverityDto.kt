/*
 * Observation severities, LOW through CRITICAL, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ObservationSeverityDto { LOW, MEDIUM, HIGH, CRITICAL }
