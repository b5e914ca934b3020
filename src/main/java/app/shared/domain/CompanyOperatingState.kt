package app.shared.domain

import kotlinx.serialization.Serializable

/** A persisted snapshot of company coordination counters. */
@Serializable
data class CompanyOperatingState(
    val stateId: String,
    val activeObjectiveCount: Int,
    val blockedObjectiveCount: Int,
    val unresolvedConflictCount: Int,
    val pendingApprovalCount: Int,
    val pendingEscalationCount: Int,
    val activeRiskCount: Int,
    val criticalRiskCount: Int,
    val executiveStateMap: Map<String, String>,
    val lastCycleId: String? = null,
    val promptAuthorityId: String,
    val version: Int = 1,
)
