package app.shared.domain

import kotlinx.serialization.Serializable

/** Outbound send limits enforced by the action gateway (a count at the limit denies). */
@Serializable
data class ChannelRateLimits(
    val perIdentityDailyLimit: Int = 20,
    val perProspectLimit: Int = 2,
    val perCellMessageLimit: Int = 10,
    val totalPortfolioLimit: Int = 5,
)
