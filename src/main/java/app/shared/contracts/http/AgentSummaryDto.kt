/*
 * Compact agent entry with optional colour and model fields; isLocal defaults to true when absent.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentSummaryDto(
    val id: String,
    val name: String,
    val avatarColor: String? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val isLocal: Boolean = true,
)
