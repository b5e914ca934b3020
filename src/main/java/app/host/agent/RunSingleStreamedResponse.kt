package app.host.agent

import app.shared.contracts.http.AgentRunDto

/** Streams one response under the given response id, outside any instruction run. */
internal suspend fun AgentResponseRuntime.runSingleStreamedResponse(
    dto: AgentRunDto,
    responseId: String,
    prompt: String,
    resolvedStream: suspend (String, (String) -> Unit) -> Unit
) {
    // Same as the instruction-run variant but omits that argument, so streamResponse runs under
    // its own default for it.
    streamResponse(dto.copy(responseMessageId = responseId), prompt, resolvedStream)
}
