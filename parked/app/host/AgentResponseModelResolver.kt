package app.host

import app.host.agent.AgentResponseRuntime.ModelResolver
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.shared.contracts.http.ExecutionLocation

private val AgentResponseModelResolver = object : ModelResolver {
    override suspend fun resolve(
        agentDefinitionId: String,
        conversationId: String,
        requiresVision: Boolean,
    ): ModelResolver.ResolvedModel? {
        val required = RequiredCapabilities(requiresVision, requiresStreaming = true, requiresToolUse = false)
        val resolved = HostRuntime.modelRegistry.resolveModelForRun(agentDefinitionId, conversationId, null, required)
        return (resolved as? ModelRegistry.ResolvedModel.Resolved)?.let { selected ->
            ModelResolver.ResolvedModel(
                id = selected.modelId,
                displayName = selected.displayName,
                localOnly = selected.executionLocation == ExecutionLocation.LOCAL,
                stream = { prompt, onChunk -> HostRuntime.modelRegistry.streamChat(selected.modelRowId, prompt).collect(onChunk) },
            )
        }
    }
}
