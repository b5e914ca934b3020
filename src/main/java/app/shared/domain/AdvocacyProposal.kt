package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class AdvocacyProposal(
    val advocacyId: String,
    val type: Type,
    val status: Status,
    /** External publishing is prohibited; a true value is rejected fail-closed. */
    val publishExternally: Boolean = false,
) {
    @Serializable
    enum class Type { TESTIMONIAL, CASE_STUDY, REFERRAL, REVIEW, SOCIAL_MENTION }

    @Serializable
    enum class Status { PROPOSED, PENDING_PERMISSION, APPROVED, REJECTED }
}
