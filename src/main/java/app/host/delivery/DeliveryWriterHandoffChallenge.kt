/*
 * Serializable record of a digest, operator id, nonce and signing time; signature may be omitted
 * and then defaults to null.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterHandoffChallenge(
    val readySha256: String,
    val operatorId: String,
    val nonce: String,
    val signedAt: String,
    val signature: String? = null,
)
