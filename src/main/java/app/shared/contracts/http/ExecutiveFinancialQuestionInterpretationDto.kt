package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * interpretation has no backing field, so it is never serialized. It is null unless status is
 * SUPPORTED_TEMPLATE and templateId is set.
 */
@Serializable
data class ExecutiveFinancialQuestionInterpretationDto(
    val status: ExecutiveFinancialQuestionStatus,
    val objective: ExecutiveFinancialObjective? = null,
    val templateId: String? = null,
    val clarification: String? = null,
    val limitations: List<String> = emptyList(),
) {
    /** Short label of how the question was read, e.g. "SUPPORTED_TEMPLATE:runway"; null when it needs clarification. */
    val interpretation: String?
        get() = templateId?.takeIf { status == ExecutiveFinancialQuestionStatus.SUPPORTED_TEMPLATE }?.let { "${status.name}:$it" }
}
