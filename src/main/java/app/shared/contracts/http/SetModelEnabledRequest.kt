/*
 * Requires enabled; idempotencyKey may be omitted and then takes its default.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetModelEnabledRequest(
    val enabled: Boolean,
    val idempotencyKey: String = "",
)
