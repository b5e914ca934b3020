/*
 * Serializable record of an observed commit action, with a nullable receipt and no field checks.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterCommitObservation(
    val action: String,
    val disposition: String,
    val receipt: String?,
    val observedAt: String,
)
