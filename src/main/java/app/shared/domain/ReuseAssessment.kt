/*
 * Records one reuse-or-build judgement for a required capability: an optional existing
 * implementation and owner, its maturity, free-text risk and effort findings, supporting evidence,
 * and the resulting ReuseRecommendation.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReuseAssessment(
    val assessmentId: String,
    val exactCapabilityRequired: String,
    val existingImplementation: String?,
    val implementationOwner: String?,
    val implementationMaturity: CapabilityClassification,
    val compatibility: String,
    val authorityClarity: String,
    val evidenceProvided: List<String>,
    val reuseEffort: String,
    val securityRisk: String,
    val operationalRisk: String,
    val dependencyRisk: String,
    val migrationEffort: String,
    val supportOwnership: String,
    val technicalDebtIntroduced: String,
    val recommendation: ReuseRecommendation,
)
