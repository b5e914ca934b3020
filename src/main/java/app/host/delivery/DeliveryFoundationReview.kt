/*
 * A serializable record of one reviewer's approval decision on a candidate tree, with its review
 * type and human-authority flag.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryFoundationReview(
    val candidateTree: String,
    val reviewerId: String,
    val approved: Boolean,
    val reviewType: String,
    val genuineHumanAuthority: Boolean
)
