/*
 * Serializable control plane status: mode, availability, authentication flag and description.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ControlPlaneInfoDto(
    val mode: ControlPlaneModeDto,
    val available: Boolean,
    val authenticated: Boolean,
    val description: String,
)
