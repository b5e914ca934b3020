/*
 * Serializable event proposal whose status runs from proposed to approved, rejected, or cancelled;
 * version defaults to 1 and createdAt to the current clock time.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EventProposal(
    val eventId: String,
    val status: Status,
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
) {
    @Serializable
    enum class Status { PROPOSED, PENDING_APPROVAL, APPROVED, REJECTED, CANCELLED }
}
