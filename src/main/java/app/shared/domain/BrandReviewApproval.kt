/*
 * Approval outcome stored on a BrandReview, which defaults to PENDING.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandReviewApproval { PENDING, BRAND_CONSISTENCY_APPROVED, DOMAIN_TRUTH_ROUTED, NOT_APPROVED }
