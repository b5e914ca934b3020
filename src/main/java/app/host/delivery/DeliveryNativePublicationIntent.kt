/*
 * Immutable value holding a capability string, a key, and a string-to-string input map, compared
 * by content.
 */
package app.host.delivery

data class DeliveryNativePublicationIntent(
    val capability: String,
    val input: Map<String, String>,
    val key: String,
)
