/*
 * Wraps the repository's checkout snapshot call as a function value.
 */
package app.host.delivery

internal class CheckoutSnapshotReference3(private val receiver: DeliveryRepositoryPort) : () -> Map<String, String> { override fun invoke(): Map<String, String> = receiver.checkoutSnapshot() }
