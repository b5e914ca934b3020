/*
 * Serializable record of an optional reference, hash and source JSON, each defaulting to null.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryFrozenWorkerSuggestion(
    val reference: String? = null,
    val hash: String? = null,
    val sourceJson: String? = null
)
