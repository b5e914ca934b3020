/*
 * Holds one handoff record sent from a source executive, "juno" unless stated, to a target
 * executive. It carries optional links to related people, organisations, accounts and records,
 * with a reason, confidence, evidence references and status.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can decode input that omits any defaulted field, and by default it does
 * not write defaults.
 */
@Serializable
data class JunoExecutiveHandoffDto(
    val handoffId: String,
    val tenantId: String,
    val sourceExecutive: String = "juno",
    val targetExecutive: String,
    val relationshipId: String? = null,
    val personId: String? = null,
    val personName: String? = null,
    val organisationId: String? = null,
    val organisationName: String? = null,
    val commercialAccountId: String? = null,
    val opportunityId: String? = null,
    val interactionId: String? = null,
    val signalId: String? = null,
    val handoffCategory: String,
    val reason: String,
    val recommendedAction: String,
    val confidence: Double,
    val evidenceRefs: List<String>,
    val autoCreatedOpportunity: Boolean = false,
    val targetRecordId: String? = null,
    val status: JunoHandoffStatus,
    val outcomeNotes: String? = null,
    val dataClassification: JunoDataClassification,
    val createdBy: String,
    val createdAt: String,
    val acknowledgedAt: String? = null
)
