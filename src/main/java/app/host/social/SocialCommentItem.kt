package app.host.social

import kotlinx.serialization.Serializable

/**
 * Represents a comment on a social media post.
 * Includes classification, recommended reply text, quality evaluation, and reply publication tracking.
 */
@Serializable
data class SocialCommentItem(
    val commentId: String,
    val postId: String,
    val tenantId: String,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
    val externalCommentUrn: String? = null,
    val authorName: String,
    val authorHeadline: String = "",
    val commentText: String,
    val classification: String,
    val recommendedReplyText: String,
    val replyQualityEvaluation: SocialQualityEvaluation,
    val approvalState: String = "READY_FOR_APPROVAL",
    val approvedBy: String? = null,
    val approvedAt: String? = null,
    val liveReplyPublicationEnabled: Boolean = false,
    val liveReplyPublished: Boolean = false,
    val replyPublicationStatus: String = "UNPUBLISHED",
    val externalReplyId: String? = null,
    val replyPublishedAt: String? = null,
    val liveReplyGateReason: String = "Awaiting live LinkedIn w_organization_social comment API permission and founder reply approval.",
    val detectedAt: String
)
