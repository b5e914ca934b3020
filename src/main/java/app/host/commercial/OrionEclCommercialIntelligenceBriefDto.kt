/*
 * Holds one commercial account brief as an immutable value: identifying and summary strings, plus
 * separate lists for facts, inferences, hypotheses, recommendations and evidence references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field, including each list,
 * when decoding.
 */
@Serializable
data class OrionEclCommercialIntelligenceBriefDto(
    val eclContextPresent: Boolean,
    val commercialAccountId: String,
    val organisationId: String,
    val organisationName: String,
    val primaryStakeholderName: String,
    val marketSegment: String,
    val validatedOfferWedge: String,
    val contractedRevenueSummary: String,
    val expansionHypothesis: String,
    val regulatoryDrivers: List<String>,
    val competitivePositioningNote: String,
    val facts: List<String>,
    val inferences: List<String>,
    val hypotheses: List<String>,
    val recommendations: List<String>,
    val evidenceRefs: List<String>
)
