package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A versioned ideal-customer-profile hypothesis with the evidence it still lacks. */
@Serializable
data class IcpHypothesis(
    val id: String,
    val version: Int,
    val description: String,
    val publicSignals: List<String> = emptyList(),
    val evidenceGaps: List<String> = emptyList(),
    val confidence: Int,
    val status: IcpStatus,
    val createdAt: Instant,
    val correlationId: String,
) {
    /**
     * Alias for id. It is getter-only, so it is not serialised and always equals id.
     */
    val icpId: String get() = id
}
