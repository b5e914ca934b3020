/*
 * Holds one validation receipt keyed by executive, tenant, company and source output hash, with
 * the outcome, delivery permission, public text and supporting lists. The lists default to empty
 * and the action, confidence and model fields default to null, so decoding accepts them when
 * absent. validatedAt is a kotlinx-datetime Instant, which serializes as an ISO-8601 string by
 * default.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The validator's receipt for one executive output; only a receipt that permits delivery may be shown or relied on. */
@Serializable
data class ExecutiveRecommendationValidationDto(
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val sourceOutputSha256: String,
    val contractVersion: String,
    val outcome: RecommendationValidationOutcome,
    val permitsDelivery: Boolean,
    val publicText: String,
    val claims: List<RecommendationClaimDto> = emptyList(),
    val calculations: List<RecommendationCalculationResultDto> = emptyList(),
    val evidence: List<RecommendationEvidenceDto> = emptyList(),
    val issues: List<RecommendationValidationIssueDto> = emptyList(),
    val contributions: List<RecommendationContributionDto> = emptyList(),
    val action: Action? = null,
    val nextAction: Action? = null,
    val confidence: Int? = null,
    val supportingClaimIds: List<String> = emptyList(),
    val riskClaimIds: List<String> = emptyList(),
    val limitations: List<String> = emptyList(),
    val model: ExecutiveModelIdentity? = null,
    val modelUseRisk: String? = null,
    val validatedAt: Instant,
) {
    /**
     * Shared shape for both action and nextAction; decoding requires all three of its fields.
     */
    @Serializable
    data class Action(
        val kind: RecommendationActionKind,
        val owner: String,
        val domain: String,
    )
}
