/*
 * Holds one business organisation as an immutable serializable record: its names, location, status
 * fields, role contact ids and linked contact, activity and opportunity ids, with timestamps kept
 * as plain strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults (partyType and the nullable ids and role) may be absent
 * from the input, while every other property is required and a missing one fails decoding.
 */
@Serializable
public data class RhysBusinessOrganisationRecord(
    val organisationId: String,
    val partyType: RhysEntityPartyType = RhysEntityPartyType.BUSINESS_COMPANY,
    val legalName: String,
    val tradingName: String,
    val domain: String,
    val tenantId: String? = null,
    val region: String,
    val country: String,
    val employeeSizeEstimate: String,
    val industry: String,
    val source: String,
    val independenceClassification: String,
    val relationshipStatus: String,
    val contractStatus: String,
    val paymentState: String,
    val contactIds: List<String>,
    val buyerContactId: String? = null,
    val championContactId: String? = null,
    val decisionMakerContactId: String? = null,
    val economicBuyerContactId: String? = null,
    val decisionMakerRoleWhenUnidentified: String? = null,
    val productsOfInterest: List<String>,
    val commercialHistorySummary: List<String>,
    val activityIds: List<String>,
    val opportunityIds: List<String>,
    val currentOpportunityState: String,
    val sourceReferences: List<String>,
    val createdAt: String,
    val updatedAt: String,
)
