/*
 * One review finding with a severity, a description and an optional correction.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class BrandReviewFinding(
    val severity: BrandReviewSeverity,
    val description: String,
    val correction: String? = null,
)
