/*
 * Boolean flags for what a model supports: text, reasoning, vision, tools, JSON mode and
 * streaming.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ModelCapabilityDto(
    val textGeneration: Boolean,
    val reasoning: Boolean,
    val vision: Boolean,
    val tools: Boolean,
    val jsonMode: Boolean,
    val streaming: Boolean,
)
