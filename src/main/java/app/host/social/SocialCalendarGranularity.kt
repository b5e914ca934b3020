/*
 * Serializable choice of time unit, day, week or month, encoded by constant name by default.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialCalendarGranularity {
    DAY,
    WEEK,
    MONTH
}
