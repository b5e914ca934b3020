/*
 * Stored development turn with its result and revision; userMessageId and savedState may be null
 * yet must appear, while the plan and projection default to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveDevelopmentConversationResponseDto(
    val schemaVersion: Int,
    val revision: Long,
    val userMessageId: String?,
    val record: ExecutiveDevelopmentConversationTurnDto,
    val result: RichDataResultDto,
    val savedState: RichDataSavedStateDto?,
    val financialDecisionPlan: ExecutiveFinancialDecisionPlanDto? = null,
    val cashFlowProjection: ExecutiveFinancialCashFlowProjectionDto? = null,
)
