/*
 * A question an agent run asked under an instruction, with its answer type, options, code context
 * and status; answerType defaults to FREE_TEXT, both lists to empty, and resolvedAt and deferredTo
 * to null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AgentQuestionResponse(
    val id: String,
    val instructionId: String,
    val agentRunId: String,
    val agentId: String,
    val question: String,
    val answerType: AnswerTypeDto = AnswerTypeDto.FREE_TEXT,
    val options: List<String> = emptyList(),
    val codeContext: QuestionCodeContextDto? = null,
    val suggestedAnswers: List<String> = emptyList(),
    val status: QuestionStatusDto,
    val askedAt: Instant,
    val resolvedAt: Instant? = null,
    val deferredTo: String? = null,
)
