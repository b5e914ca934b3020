package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Plain data: sendReal defaults to false, and nothing in this class rejects true.
 */
@Serializable
data class CommunicationProposal(
    val communicationId: String,
    val type: Type,
    val status: Status,
    /** A real send is prohibited; a true value is rejected fail-closed. */
    val sendReal: Boolean = false,
) {
    @Serializable
    enum class Type { ANNOUNCEMENT, NEWSLETTER, REPLY, INVITATION, UPDATE }

    @Serializable
    enum class Status { DRAFT, PROPOSED, APPROVED, REJECTED }
}
