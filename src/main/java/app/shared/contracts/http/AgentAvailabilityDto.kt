/*
 * Reports whether an agent can take work; activeTasks defaults to 0 and concurrencyLimit to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentAvailabilityDto(
    val agentId: String,
    val available: Boolean,
    val status: AgentStatusDto,
    val reason: String? = null,
    val activeTasks: Int = 0,
    val concurrencyLimit: Int? = null,
)
