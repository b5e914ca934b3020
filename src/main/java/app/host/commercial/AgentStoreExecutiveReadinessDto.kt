/*
 * Holds one agent's executive readiness as a serializable record: registration and charter
 * details, conversation support, skill and tool bindings, and model routing settings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only the id and three flags are required; every other property defaults to null or an empty
 * list, so kotlinx.serialization may omit it from input.
 */
@Serializable
data class AgentStoreExecutiveReadinessDto(
    val canonicalAgentId: String,
    val executiveRegistered: Boolean,
    val executiveName: String? = null,
    val executiveTitle: String? = null,
    val department: String? = null,
    val classification: String? = null,
    val charterPurpose: String? = null,
    val charterRef: String? = null,
    val conversationSupported: Boolean,
    val skillBindings: List<String> = emptyList(),
    val toolBindings: List<String> = emptyList(),
    val unlockedTools: List<String> = emptyList(),
    val modelRoutingCompatible: Boolean,
    val defaultModelId: String? = null,
    val escalationModelIds: List<String> = emptyList(),
    val routingStrategy: String? = null,
    val coveredExecutiveIds: List<String> = emptyList(),
)
