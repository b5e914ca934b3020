/*
 * Serializable pairing of an id with its original text, with no validation.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterAcceptanceCriterion(
    val id: String,
    val original: String
)
