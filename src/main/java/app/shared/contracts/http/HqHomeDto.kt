/*
 * Summarizes the HQ home view: the operator and active company, counts of pending approvals,
 * active executives, queued work, urgent risks and authority reviews, the freeze state and system
 * readiness, and the update instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqHomeDto(
    val operator: HqOperatorDto,
    val activeCompany: HqCompanyContextDto,
    val pendingApprovals: Int,
    val activeExecutives: Int,
    val queuedWork: Int,
    val urgentRisks: Int,
    val authorityPendingReview: Int,
    val freezeState: HqFreezeStateDto,
    val systemReadiness: HqSystemReadinessDto,
    val updatedAt: Instant,
)
