/*
 * Primary, fallback and offline model ids for an agent, each optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentModelAssignmentsDto(
    val primaryModelId: String? = null,
    val fallbackModelId: String? = null,
    val offlineModelId: String? = null,
)
