/*
 * Serializable record of one provider metric reading, with its availability state and observation
 * time.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * If decimalValue is omitted it takes value's figure, and window defaults to "30d".
 */
@Serializable
data class SocialNormalisedMetricRecord(
    val provider: SocialProviderType,
    val metric: SocialCanonicalMetricName,
    val availability: SocialMetricCapabilityState,
    val value: Double? = null,
    val decimalValue: Double? = value,
    val window: String = "30d",
    val observedAt: String
)
