/*
 * Carries one required ObservationStateDto as the target state.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateObservationStateRequest(val state: ObservationStateDto)
