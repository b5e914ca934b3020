/*
 * How an agent presents itself; role and persona are required, while style, instructions and icon
 * are optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentPersonaDto(
    val role: String,
    val persona: String,
    val communicationStyle: String? = null,
    val conciseResponses: Boolean = false,
    val systemInstructions: String? = null,
    val statusIcon: String? = null,
)
