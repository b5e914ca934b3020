/*
 * Holds one proposed community programme; a new one starts PROPOSED at version 1, with createdAt
 * taken from the system clock when it is built. Type names the programme's kind and Status its
 * review lifecycle.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProgrammeProposal(
    val programmeId: String,
    val communityId: String,
    val title: String,
    val type: Type,
    val purpose: String,
    val status: Status = Status.PROPOSED,
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
) {
    @Serializable
    enum class Type { ONBOARDING, EDUCATION, CHAMPION, AMBASSADOR, CONTRIBUTOR, FEEDBACK, EVENT_SERIES }

    @Serializable
    enum class Status { PROPOSED, UNDER_REVIEW, APPROVED, REJECTED, RETIRED }
}
