/*
 * Serializable result of a metrics fetch for one external post, with optional failure details.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Both failure fields default to null, so callers may omit them.
 */
@Serializable
data class LinkedInMetricsOutcome(
    val externalPostUrn: String,
    val snapshot: SocialMetricSnapshot,
    val retrievedAt: String,
    val failureCategory: SocialFailureCategory? = null,
    val failureMessage: String? = null,
)
