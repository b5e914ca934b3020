/*
 * Two outcomes of a clarification turn, as a sealed interface: either a question back to the user
 * or a final response, each with the instruction state.
 */
package app.host.orchestration

import app.shared.contracts.http.InstructionStateDto

sealed interface ClarificationTurnOutcome {
    /**
     * Holds the pending question with its questionId, plus the original instruction.
     */
    data class NeedsClarification(
        val conversationId: String,
        val instructionId: String,
        val agentRunId: String,
        val questionId: String,
        val clarifyingQuestion: String,
        val originalInstruction: String,
        val instructionState: InstructionStateDto,
    ) : ClarificationTurnOutcome

    /**
     * Keeps the clarification history and the continuation prompt used to produce the final
     * response.
     */
    data class Completed(
        val conversationId: String,
        val instructionId: String,
        val agentRunId: String,
        val originalInstruction: String,
        val clarificationHistory: List<Pair<String, String>>,
        val continuationPromptUsed: String,
        val finalResponse: String,
        val instructionState: InstructionStateDto,
    ) : ClarificationTurnOutcome
}
