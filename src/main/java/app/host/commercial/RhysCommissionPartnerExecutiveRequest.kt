/*
 * A request that holds four required strings and is serialized with kotlinx.serialization;
 * decoding fails if any field is missing.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysCommissionPartnerExecutiveRequest(
    val targetExecutiveId: String,
    val opportunityId: String,
    val subject: String,
    val contextDetails: String
)
