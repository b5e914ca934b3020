/*
 * Carries one landing-page recommendation as eight plain strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key present.
 */
@Serializable
data class AriaLandingPageRecommendation(
    val recommendationId: String,
    val pagePath: String,
    val section: String,
    val currentObservation: String,
    val proposedImprovement: String,
    val expectedImpactHypothesis: String,
    val priority: String,
    val status: String
)
