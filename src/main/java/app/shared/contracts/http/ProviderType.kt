/*
 * Supported provider kinds, each serialized in JSON as its constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderType { OLLAMA, ON_DEVICE, OPENAI_COMPATIBLE, AZURE_AI_FOUNDRY, ANTHROPIC, XAI, DEVELOPMENT }
