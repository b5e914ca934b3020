/*
 * Groups a receipt, its reference, an output catalogue and a marker string into one immutable
 * value.
 */
package app.host.delivery

internal data class DeliveryNativeOutputBoundary(
    val receiptRef: String,
    val receipt: DeliveryNativeOutputReceipt,
    val catalogue: DeliveryNativeOutputCatalogue,
    val marker: String
)
