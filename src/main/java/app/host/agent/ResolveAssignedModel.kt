/*
 * Looks up an agent's model for a conversation through resolve, passing false.
 */
package app.host.agent

suspend fun AgentResponseRuntime.ModelResolver.resolveAssignedModel(
    agentId: String,
    conversationId: String
): AgentResponseRuntime.ModelResolver.ResolvedModel? = resolve(agentId, conversationId, false)
