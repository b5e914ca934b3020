package app.host.social

import kotlinx.serialization.Serializable

/**
 * Per-metric capability, separating a missing token scope from a metric the endpoint never offers.
 */
@Serializable
enum class SocialMetricCapabilityState {
    /** Endpoint supports retrieval of this metric. */
    SUPPORTED,
    /** Endpoint does not support this metric. */
    UNSUPPORTED,
    /** Endpoint supports the metric but the current token lacks scope. */
    NOT_AUTHORISED,
}
