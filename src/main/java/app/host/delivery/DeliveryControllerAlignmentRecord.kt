/*
 * Module-internal record holding a ref, a sha256 string, an alignment receipt and an optional
 * transition that is null by default.
 */
package app.host.delivery

internal data class DeliveryControllerAlignmentRecord(
  val ref: String,
  val sha256: String,
  val receipt: DeliveryControllerAlignmentReceipt,
  val transition: DeliveryControllerAlignmentTransition? = null,
)
