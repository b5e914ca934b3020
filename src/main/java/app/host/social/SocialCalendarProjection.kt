package app.host.social

import kotlinx.serialization.Serializable

/**
 * Social calendar projection: scheduled and published posts for one tenant
 * in a single view over a date window.
 */

@Serializable
data class SocialCalendarProjection(
    val tenantId: String,
    val granularity: SocialCalendarGranularity,
    val referenceDate: String,
    val windowStartDate: String,
    val windowEndDate: String,
    val entries: List<SocialCalendarViewEntry>,
    val totalScheduledInWindow: Int,
    val totalPublishedInWindow: Int
)
