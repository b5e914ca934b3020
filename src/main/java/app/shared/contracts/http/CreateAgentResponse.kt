/*
 * Response body that returns the new agent's id as JSON.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateAgentResponse(val id: String)
