/*
 * Holds one opportunity's outcome, reasons and optional context as a kotlinx-serializable data
 * class.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults, and salesCycleDays stays null unless given.
 */
@Serializable
data class RhysRecordWinLossLearningRequest(
    val opportunityId: String,
    val outcomeType: String,
    val primaryReason: String,
    val valueDriverOrObjectionOvercome: String,
    val competitorOrAlternative: String = "Manual spreadsheets / Xero exports",
    val pricingFeedback: String = "Standard published pricing accepted",
    val timingOrProductGapNote: String = "None",
    val salesCycleDays: Int? = null
)
