/*
 * Carries one quality verdict as a serializable value: pass flag, score, claim and evidence lists,
 * rejection and blocking lists, brand check items and an evaluation time string.
 */
package app.host.social

import app.host.commercial.EzraQualityCheckItem
import kotlinx.serialization.Serializable

/**
 * When decoding, the five lists that default to emptyList() may be missing from the input, but
 * every other field has no default and must be present.
 */
@Serializable
data class SocialQualityEvaluation(
    val qualityResult: String,
    val passed: Boolean,
    val score: Int,
    val claims: List<String>,
    val evidenceRefs: List<String>,
    val unverifiedClaims: List<String>,
    val confinedInternalRefsRejected: List<String> = emptyList(),
    val maturityViolations: List<String> = emptyList(),
    val brandChecks: List<EzraQualityCheckItem> = emptyList(),
    val blockingReasons: List<String> = emptyList(),
    val evaluatedAt: String,
)
