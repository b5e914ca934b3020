package app.host.commercial

import kotlinx.serialization.Serializable

/** New status for one landing-page recommendation; stored trimmed and upper-cased. */
@Serializable
data class AriaUpdateLandingPageRecommendationRequest(
    val status: String,
)
