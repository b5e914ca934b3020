/*
 * Immutable value that holds the ids, contributors, an optional lead participant and the current
 * instant for one collaboration.
 */
package app.host.executive

import kotlinx.datetime.Instant

data class ExecutiveCollaborationInput(
    val objectiveId: String,
    val leadExecutiveId: String,
    val tenantId: String,
    val companyId: String,
    val contributors: List<CollaborationParticipant>,
    val lead: CollaborationParticipant?,
    val now: Instant,
)
