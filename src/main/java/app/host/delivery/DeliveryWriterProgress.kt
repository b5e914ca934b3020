/*
 * Serializable progress record tied to a plan hash; starts PREPARED, with no grants and no
 * signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterProgress(
    val planHash: String,
    val status: String = "PREPARED",
    val grants: List<DeliveryWriterGrant> = emptyList(),
    val signature: String? = null,
)
