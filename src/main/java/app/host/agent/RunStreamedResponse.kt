package app.host.agent

import app.host.orchestration.InstructionRunContext
import app.shared.contracts.http.AgentRunDto

/**
 * Runs [AgentResponseRuntime.streamResponse] for [dto] under the given [responseId],
 * as part of the given instruction run.
 */
internal suspend fun AgentResponseRuntime.runStreamedResponse(
    dto: AgentRunDto,
    responseId: String,
    prompt: String,
    resolvedStream: suspend (String, (String) -> Unit) -> Unit,
    instructionRun: InstructionRunContext
) {
    // The copy replaces only responseId, so the caller's dto is left unchanged; every other field
    // is passed through to streamResponse as given, together with the instruction run.
    streamResponse(dto.copy(responseMessageId = responseId), prompt, resolvedStream, instructionRun)
}
