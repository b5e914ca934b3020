/*
 * Holds one recommended commercial action as a serializable record, with its tenant, optional
 * links to account, opportunity and signal, ranking, revenue impact, confidence, evidence and
 * approval state.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The approvalStatus default is derived from approvalRequired: true gives
 * "PENDING_FOUNDER_APPROVAL" and false gives "NOT_REQUIRED", unless a value is passed explicitly.
 * When decoding JSON that omits approvalStatus, the same default is computed from the decoded
 * approvalRequired.
 */
@Serializable
data class RhysNextBestAction(
    val actionId: String,
    val tenantId: String,
    val accountId: String? = null,
    val accountName: String? = null,
    val opportunityId: String? = null,
    val opportunityName: String? = null,
    val signalId: String? = null,
    val title: String,
    val actionType: String,
    val urgency: RhysActionUrgency,
    val priorityRank: Int,
    val expectedRevenueImpactMinor: Long,
    val currency: String = "NZD",
    val confidenceScore: Double,
    val evidenceRefs: List<String>,
    val whyNow: String,
    val recommendedOwner: String,
    val suggestedMessageOrStep: String,
    val approvalRequired: Boolean,
    val approvalStatus: String = if (approvalRequired) "PENDING_FOUNDER_APPROVAL" else "NOT_REQUIRED",
    val approvedBy: String? = null,
    val status: String = "OPEN",
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val createdAt: String,
    val updatedAt: String
)
