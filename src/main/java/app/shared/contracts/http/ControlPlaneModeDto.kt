/*
 * Serializable control plane modes: local development, or production on Azure.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ControlPlaneModeDto { LOCAL_DEV, PRODUCTION_AZURE }
