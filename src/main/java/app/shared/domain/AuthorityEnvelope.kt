package app.shared.domain

import kotlinx.serialization.Serializable

/** Bounded authority of a mission cell; a mutated child cell may only narrow it. */
@Serializable
data class AuthorityEnvelope(
    val maxCashUsd: Double,
    val maxModelCostUsd: Double,
    val maxExternalMessages: Int,
    val maxHumanMinutes: Long,
    val maxRuntimeMs: Long,
    val allowedGeographies: List<String>,
    val allowedChannels: List<String>,
    val allowedDataClasses: List<String>,
)
