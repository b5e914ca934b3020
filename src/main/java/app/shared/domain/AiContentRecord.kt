package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Governance record of one AI-generated asset: input rights plus factual, brand and human review. */
@Serializable
data class AiContentRecord(
    val assetId: String,
    val modelOrToolRef: String,
    val inputRightsState: RightsState,
    val factualReviewStatus: ContentSafetyStatus,
    val brandReviewStatus: BrandReviewState,
    val humanApprovalStatus: HumanApprovalState,
    val restrictions: List<String> = emptyList(),
    val reviewDate: Instant? = null,
    val createdAt: Instant = Clock.System.now(),
)
