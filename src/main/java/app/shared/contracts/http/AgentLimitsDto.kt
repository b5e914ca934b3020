/*
 * Agent limits; by default no child agents, zero delegation depth, one concurrent task and no
 * policy strings.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentLimitsDto(
    val maxChildAgents: Int = 0,
    val maxDelegationDepth: Int = 0,
    val concurrencyLimit: Int = 1,
    val worktreePolicy: String? = null,
    val commitPolicy: String? = null,
    val validationPolicy: String? = null,
)
