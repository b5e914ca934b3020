/*
 * Exception carrying a DeliveryState and whether retrying is allowed, which defaults to false.
 */
package app.host.delivery

class DeliveryGate(
    val state: DeliveryState,
    message: String,
    val retryable: Boolean = false
) : RuntimeException(message)
