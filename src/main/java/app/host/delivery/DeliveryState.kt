/*
 * Delivery states as a serializable enum; kotlinx serialization encodes them by name, so renaming
 * one changes stored data.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryState {
    READY_NOW, IN_PROGRESS, BLOCKED_INTERNAL, BLOCKED_HUMAN, BLOCKED_EXTERNAL, IMPLEMENTED_NOT_PROVEN,
    STATE_CONFLICT, FAILED_RETRYABLE, DONE, SUPERSEDED, WAITING_FOR_RESOURCE, WAITING_FOR_CI,
    RUNTIME_EVIDENCE,
}
