package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Only outcomes with [permitsDelivery] let a recommendation reach the founder. */
@Serializable
enum class RecommendationValidationOutcome(val permitsDelivery: Boolean) {
    /**
     * Only these two pass true. permitsDelivery itself is not written to JSON, only the constant
     * name is.
     */
    DELIVER(true),
    DELIVER_WITH_LIMITATIONS(true),
    HOLD_FOR_EVIDENCE(false),
    HOLD_INVALID_CALCULATION(false),
    REFUSE(false),
    ESCALATE(false),
}
