/*
 * Serializable feedback signal with a type and processing status; createdAt defaults to the system
 * clock.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSignal(
    val signalId: String,
    val feedbackType: FeedbackType,
    val status: Status,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * OTHER covers feedback outside the five named areas.
     */
    @Serializable
    enum class FeedbackType { PRODUCT, SUPPORT, BRAND, PRICING, COMMUNITY, OTHER }

    @Serializable
    enum class Status { RECEIVED, DEDUPLICATED, SYNTHESISED, ROUTED }
}
