/*
 * Serializable set of the four usage states an invocation reservation can hold.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryInvocationUsageState {
    RESERVED,
    INVOKED,
    MEASURED,
    NO_INVOCATION,
}
