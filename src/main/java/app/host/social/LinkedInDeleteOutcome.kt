/*
 * Serializable record of whether an external post was deleted or cancelled, and why.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class LinkedInDeleteOutcome(
    val externalPostUrn: String,
    val deletedOrCancelled: Boolean,
    val reason: String,
    val occurredAt: String,
)
