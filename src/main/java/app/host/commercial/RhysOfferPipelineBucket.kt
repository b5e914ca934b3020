/*
 * Serializable row pairing an offer key and name with an opportunity count and a Long value total.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysOfferPipelineBucket(
    val productOfferKey: String,
    val productOfferName: String,
    val opportunityCount: Int,
    val totalEvidencedValueMinor: Long
)
