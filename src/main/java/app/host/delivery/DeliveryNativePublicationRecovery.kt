/*
 * Pairs a recovery binding with a list of writer check receipts as one value object.
 */
package app.host.delivery

data class DeliveryNativePublicationRecovery(
    val binding: DeliveryNativePublicationRecoveryBinding,
    val checks: List<DeliveryWriterCheckReceipt>,
)
