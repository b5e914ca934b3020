/*
 * Carries one recommendation with its evidence, confidence, priority and owner, plus its expected
 * benefit and risk; it starts PROPOSED at version 1, with empty lists for affected executives,
 * approvals, required evidence and intelligence references.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An evidence-backed ORION recommendation; it never executes anything itself. */
@Serializable
data class Recommendation(
    val recommendationId: String,
    val type: Type,
    val description: String,
    val evidenceRefs: List<String>,
    val confidence: ConfidenceAssessment,
    val priority: CompanyPriority,
    val owner: String,
    val state: RecommendationState = RecommendationState.PROPOSED,
    val affectedExecutives: List<String> = emptyList(),
    val expectedBenefit: String,
    val expectedRisk: String,
    val estimatedCost: String? = null,
    val requiredApprovals: List<String> = emptyList(),
    val requiredEvidence: List<String> = emptyList(),
    val reviewDate: Instant? = null,
    val explainWhyRef: String? = null,
    val intelligenceRefs: List<String> = emptyList(),
    val createdAt: Instant,
    val version: Int = 1,
) {
    /**
     * Subject area of a recommendation, kept apart from its lifecycle in RecommendationState;
     * serialized by constant name.
     */
    @Serializable
    enum class Type { MARKET, COMPETITOR, CUSTOMER, PRICING, TECHNOLOGY, RISK, OPPORTUNITY }
}
