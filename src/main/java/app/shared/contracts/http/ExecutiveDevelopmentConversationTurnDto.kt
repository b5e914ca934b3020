package app.shared.contracts.http

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The stored system record of one financial development turn; schemaVersion 1..4 fixes which optional parts are present. */
@Serializable
data class ExecutiveDevelopmentConversationTurnDto(
    val schemaVersion: Int,
    val purpose: String = "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED",
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val userId: String,
    val accountId: String,
    val operation: ExecutiveDevelopmentTurnOperation,
    val request: JsonObject,
    val sourceSnapshotSha256: String,
    val message: RichDataMessageDto,
    val financialDecision: ExecutiveFinancialDecisionRequestDto? = null,
    val projectionMessage: RichDataMessageDto? = null,
)
