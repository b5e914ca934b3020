/*
 * Records one review's checkpoint flags, its verdict on external pitch eligibility, and the claims
 * it allowed or blocked, with the reasons for blocking.
 */
package app.host.executive

data class ProofBeforePitchDecision(
    val reviewId: String,
    val ownedCompanyReviewCompleted: Boolean,
    val evidenceGrounded: Boolean,
    val unsupportedClaimsBlocked: Boolean,
    val qualityThresholdApplied: Boolean,
    val pitchEligibilityDecided: Boolean,
    val eligibleForExternalPitch: Boolean,
    val allowedClaims: List<String>,
    val blockedClaims: List<String>,
    val blockingReasons: List<String>,
)
