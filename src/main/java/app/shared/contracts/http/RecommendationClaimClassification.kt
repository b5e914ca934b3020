/*
 * Claim classification, also reused for evidence items and for the lineage of data cells.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RecommendationClaimClassification {
    VERIFIED_FACT,
    USER_SUPPLIED_FACT,
    CALCULATED_RESULT,
    ESTIMATE,
    ASSUMPTION,
    HYPOTHESIS,
    RECOMMENDATION,
    UNKNOWN,
}
