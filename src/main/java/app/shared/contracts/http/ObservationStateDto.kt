/*
 * Observation states, OPEN through DISMISSED, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ObservationStateDto { OPEN, ACKNOWLEDGED, ADDRESSED, DISMISSED }
