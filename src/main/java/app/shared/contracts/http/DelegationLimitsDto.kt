package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Limit state after a delegation; a limit of zero or less means unlimited. */
@Serializable
data class DelegationLimitsDto(
    val maxChildAgents: Int,
    val maxDelegationDepth: Int,
    val childrenUsed: Int,
    val depthUsed: Int,
    val concurrencyLimit: Int,
    val concurrencyUsed: Int,
)
