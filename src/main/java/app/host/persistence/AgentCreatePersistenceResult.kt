/*
 * Outcomes of persisting an agent creation: created or replayed id, rejected model with reason, or
 * a conflicting key.
 */
package app.host.persistence

sealed class AgentCreatePersistenceResult {
    data class Created(val agentId: String) : AgentCreatePersistenceResult()
    data class Replayed(val agentId: String) : AgentCreatePersistenceResult()
    data class UnknownModel(val modelId: String): AgentCreatePersistenceResult()
    data class UnavailableModel(val modelId: String, val reason: String): AgentCreatePersistenceResult()
    data object IdempotencyConflict : AgentCreatePersistenceResult()
}
