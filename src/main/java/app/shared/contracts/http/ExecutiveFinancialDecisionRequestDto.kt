package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A typed financial decision; multipliers and amounts travel as plain decimal strings. */
@Serializable
data class ExecutiveFinancialDecisionRequestDto(
    val objective: ExecutiveFinancialObjective,
    val costMultiplier: String = "1.00",
    val revenueMultiplier: String? = null,
    val minimumRunwayMonths: String? = null,
    val businessQuestion: String? = null,
    val includeRunwayOptions: Boolean = false,
    val questionIntake: ExecutiveFinancialQuestionInterpretationDto? = null,
    val recurringCommitment: ExecutiveFinancialRecurringCommitmentDto? = null,
    val projectionMonths: Int? = null,
)
