package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** response is absent when the question needs clarification; nothing was calculated then. */
@Serializable
data class ExecutiveFinancialQuestionResponseDto(
    val revision: Long,
    val interpretation: ExecutiveFinancialQuestionInterpretationDto,
    val response: ExecutiveDevelopmentConversationResponseDto? = null,
)
