package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A growth signal ARIA hands to the executive that owns revenue action on it. */
@Serializable
data class RevenueSignal(
    val signalId: String,
    val type: Type,
    val description: String,
    val evidenceRefs: List<String> = emptyList(),
    val handoffOwner: String,
    val traceId: String,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * Serialized by name. When createdAt is absent from decoded input, it takes the current time
     * at decode.
     */
    @Serializable
    enum class Type { EXPANSION_OPPORTUNITY, CHURN_RISK, CONVERSION_SIGNAL, PRICING_SIGNAL, QUALIFIED_LEAD }
}
