/*
 * Holds one commercial activity record linking an opportunity, organisation and actor, with
 * optional contact and evidence references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The null defaults let contactId and evidenceRef be missing from decoded input.
 */
@Serializable
data class RhysCommercialActivityItem(
    val activityId: String,
    val opportunityId: String,
    val organisationId: String,
    val contactId: String? = null,
    val activityType: String,
    val summary: String,
    val evidenceRef: String? = null,
    val actorExecutiveOrUser: String,
    val occurredAt: String
)
