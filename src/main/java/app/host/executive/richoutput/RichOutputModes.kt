/*
 * Maps each claim classification to the data mode its numbers are reported in. The `when` is an
 * expression over the enum, so a new classification fails to compile until it is mapped here.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RichDataMode

/** Mapping from claim classifications to data modes. */
internal object RichOutputModes {
    /** The mode a recommendation/claim's classification produces numbers within. */
    fun modeOf(classification: RecommendationClaimClassification): RichDataMode = when (classification) {
        // User-supplied and calculated values land in ACTUAL alongside verified facts, so the mode
        // alone cannot separate them.
        RecommendationClaimClassification.VERIFIED_FACT,
        RecommendationClaimClassification.USER_SUPPLIED_FACT,
        RecommendationClaimClassification.CALCULATED_RESULT,
        -> RichDataMode.ACTUAL

        RecommendationClaimClassification.ESTIMATE -> RichDataMode.FORECAST
        RecommendationClaimClassification.RECOMMENDATION -> RichDataMode.TARGET
        // Assumptions and hypotheses share WHAT_IF, so they are indistinguishable once mapped.
        RecommendationClaimClassification.ASSUMPTION, RecommendationClaimClassification.HYPOTHESIS -> RichDataMode.WHAT_IF
        // UNKNOWN stays UNKNOWN rather than falling into another mode.
        RecommendationClaimClassification.UNKNOWN -> RichDataMode.UNKNOWN
    }
}
