package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The question id from the route path replaces any id in the body. */
@Serializable
data class AnswerQuestionRequestV2(
    val questionId: String = "",
    val answer: String,
    val selectedOptions: List<String> = emptyList(),
    val idempotencyKey: String,
)
