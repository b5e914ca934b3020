/*
 * Holds a proposed recognition for a community member; it starts PROPOSED, takes createdAt from
 * the system clock when built, and memberReference may be null.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A proposed member recognition; proposals are never executed externally by JUNO. */
@Serializable
data class RecognitionProposal(
    val recognitionId: String,
    val communityId: String,
    val memberReference: String?,
    val type: Type,
    val rationale: String,
    val status: Status = Status.PROPOSED,
    val createdAt: Instant = Clock.System.now(),
) {
    @Serializable
    enum class Type { CONTRIBUTION, CHAMPION, AMBASSADOR, MILESTONE, PEER_NOMINATION }

    /**
     * Only a decision is tracked here: no review or retired state.
     */
    @Serializable
    enum class Status { PROPOSED, APPROVED, REJECTED }
}
