package app.host.social

import kotlinx.serialization.Serializable

/**
 * Posting frequency limits for the host: a daily post cap, a minimum spacing
 * between posts, and a quiet-hours window.
 */
@Serializable
data class SocialFrequencyPolicy(
    /** Maximum posts the Host may publish per day. Default 3. */
    val maxPostsPerDay: Int = 3,
    /** Minimum gap, in minutes, between consecutive posts. Default 180. */
    val minimumSpacingMinutes: Int = 180,
    /** Quiet hours start hour (0-23). Default 22. */
    val quietHoursStartUtc: Int = 22,
    /** Quiet hours end hour (0-23). Default 6. */
    val quietHoursEndUtc: Int = 6,
)
