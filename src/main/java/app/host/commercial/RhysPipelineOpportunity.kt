/*
 * Holds one sales opportunity as a serializable record, grouping its stage, offer, value, dates,
 * qualification, discovery, forecast category, activity history and approval history.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding fails if a field without a default is missing, and absent
 * defaulted fields take their defaults. Dates are plain strings and probability and value are
 * unchecked numbers. Data class equality compares every constructor field, lists included.
 */
@Serializable
data class RhysPipelineOpportunity(
    val opportunityId: String,
    val organisationId: String,
    val organisationName: String,
    val contactIds: List<String>,
    val ownerExecutive: String = "rhys",
    val source: String,
    val stage: RhysOpportunityStage,
    val productOfferKey: String,
    val productOfferName: String,
    val valueMinor: Long? = null,
    val billingInterval: String = "ONE_TIME",
    val currency: String = "NZD",
    val probabilityPct: Int? = null,
    val expectedCloseDate: String? = null,
    val nextAction: String,
    val nextActionDate: String? = null,
    val risks: List<String>,
    val blockers: List<String>,
    val decisionCriteria: List<String>,
    val competition: String,
    val commercialNotes: String,
    val activityHistory: List<RhysCommercialActivityItem>,
    val approvals: List<RhysCommercialApprovalRecord>,
    val outcome: String,
    val lossOrDisqualificationReason: String? = null,
    val qualification: RhysQualificationAssessment,
    val discovery: RhysDiscoveryState,
    val forecastCategory: RhysForecastCategory,
    val createdAt: String,
    val updatedAt: String,
)
