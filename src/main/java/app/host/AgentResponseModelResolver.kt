/*
 * Picks the model that answers an agent response. It asks the host model registry for a model for
 * the agent definition and the optional conversation. A resolved pick is repackaged as the
 * runtime's model description, with a stream callback bound to that model's row id.
 */
package app.host

import app.host.agent.AgentResponseRuntime.ModelResolver
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.shared.contracts.http.ExecutionLocation

internal val AgentResponseModelResolver = object : ModelResolver {
    override suspend fun resolve(
        agentDefinitionId: String,
        conversationId: String?,
        requiredVision: Boolean,
    ): ModelResolver.ResolvedModel? {
        // Streaming is always required and tool use never is. Only the vision requirement comes
        // from the caller.
        val required = RequiredCapabilities(requiredVision, requiresStreaming = true, requiresToolUse = false)
        val resolved = HostRuntime.modelRegistry.resolveModelForRun(agentDefinitionId, conversationId, null, required)
        // Any registry outcome other than Resolved gives null, so the caller gets no model instead
        // of an error.
        return (resolved as? ModelRegistry.ResolvedModel.Resolved)?.let { selected ->
            ModelResolver.ResolvedModel(
                modelId = selected.modelId,
                modelName = selected.displayName,
                isLocal = selected.executionLocation == ExecutionLocation.LOCAL,
                stream = { prompt, onChunk -> HostRuntime.modelRegistry.streamChat(selected.modelRowId, prompt).collect(onChunk) },
            )
        }
    }
}
