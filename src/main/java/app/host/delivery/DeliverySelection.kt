/*
 * Immutable value pairing a DeliveryItem with a free-form reason string.
 */
package app.host.delivery

data class DeliverySelection(
    val item: DeliveryItem,
    val reason: String,
)
