package app.host.delivery

import kotlinx.serialization.Serializable

/** Why a run stopped: the blocking state, its reason, and whether a retry may clear it. */
@Serializable
data class DeliveryBlocker(
    val type: DeliveryState,
    val reason: String,
    val retryable: Boolean = false,
)
