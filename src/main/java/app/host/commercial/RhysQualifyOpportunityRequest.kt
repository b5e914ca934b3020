/*
 * Request for an opportunity verdict and its rationale, serialized with kotlinx.serialization.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding fails without verdict or rationale; a missing opportunityId decodes as empty, a missing
 * nextAction as null.
 */
@Serializable
data class RhysQualifyOpportunityRequest(
    val opportunityId: String = "",
    val verdict: String,
    val rationale: String,
    val nextAction: String? = null,
)
