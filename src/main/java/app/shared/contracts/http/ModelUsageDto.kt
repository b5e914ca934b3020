/*
 * Prompt and completion token counts for a model call; cachedTokens defaults to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ModelUsageDto(
    val promptTokens: Int,
    val completionTokens: Int,
    val cachedTokens: Int? = null,
)
