package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The reduced cost view: the first eight fields of the operations cost snapshot. */
@Serializable
data class HqCostDto(
    val zeroCapitalPosture: Boolean,
    val modelCallCount: Long,
    val modelTokensUsed: Long,
    val modelCostKnown: Boolean,
    val azureCostKnown: Boolean,
    val denialOfWalletEvents: Int,
    val notes: List<String>,
    val updatedAt: Instant,
)
