/*
 * Same shape as the model toggle request: enabled is required, idempotencyKey optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetProviderEnabledRequest(
    val enabled: Boolean,
    val idempotencyKey: String = "",
)
