/*
 * Holds one detected revenue signal for a tenant as a serializable record, with optional links to
 * an account, opportunity and proposal, and with evidence references and an open or resolved
 * state.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoded input omits them, status falls back to OPEN and classification to LIVE, and the
 * nullable links fall back to null.
 */
@Serializable
data class RhysRevenueSignal(
    val signalId: String,
    val tenantId: String,
    val accountId: String? = null,
    val accountName: String? = null,
    val opportunityId: String? = null,
    val opportunityName: String? = null,
    val proposalId: String? = null,
    val signalType: RhysRevenueSignalType,
    val severity: RhysSignalSeverity,
    val title: String,
    val summary: String,
    val evidenceRefs: List<String>,
    val recommendedActionType: String,
    val status: String = "OPEN",
    val dataClassification: RhysDataClassification = RhysDataClassification.LIVE,
    val detectedAt: String,
    val resolvedAt: String? = null,
)
