package app.host.social

import kotlinx.serialization.Serializable

/**
 * kotlinx serializes each metric by its constant name, so renaming a constant changes the stored
 * value.
 */
@Serializable
enum class SocialCanonicalMetricName {
    IMPRESSIONS,
    REACH,
    REACTIONS,
    LIKES,
    COMMENTS,
    SHARES,
    CLICKS,
    SAVES,
    FOLLOWERS,
    ENGAGEMENT_RATE,
}
