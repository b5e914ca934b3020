package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [allowed] must agree with [reasonCode] == ALLOW; anything else is a malformed answer. */
@Serializable
data class CommercialAuthorizationEvaluateResponse(
    val tenantId: String,
    val principalAccountId: String,
    val capability: String,
    val correlationId: String,
    val schemaVersion: Int,
    val enforcementMode: CommercialEnforcementMode,
    val allowed: Boolean,
    val reasonCode: CommercialAuthorizationReasonCode,
    val approvalRequired: Boolean = false,
)
