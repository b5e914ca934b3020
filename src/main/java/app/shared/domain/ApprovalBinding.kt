package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A single-use human approval bound to one classified action, policy version and expiry. */
@Serializable
data class ApprovalBinding(
    val approvalId: String,
    val tenantId: String,
    val userId: String,
    val executiveId: String,
    val actionType: String,
    val target: String,
    val actionHash: String,
    val contentHash: String,
    val policyVersion: String,
    val timestamp: Instant,
    val expiry: Instant,
    val nonce: String,
    val riskClass: ActionRiskClass,
    val stepUpAuthStatus: StepUpAuthStatus,
    val state: ApprovalBindingState,
    val consumedAt: Instant? = null,
    val consumedByRunId: String? = null,
) {
    /** Stale at the exact expiry instant. */
    fun isFresh(now: Instant): Boolean = now < expiry
}
