/*
 * Exposes deliveryNow as a singleton string-returning function value.
 */
package app.host.delivery

internal object DeliveryNowReference : () -> String { override fun invoke(): String = deliveryNow() }
