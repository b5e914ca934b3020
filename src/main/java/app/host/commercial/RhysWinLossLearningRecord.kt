/*
 * Defines an immutable record of one opportunity's outcome and follow-up notes; every field is a
 * String except the nullable sales-cycle day count.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer covers every constructor property, as none is marked transient.
 */
@Serializable
data class RhysWinLossLearningRecord(
    val learningId: String,
    val opportunityId: String,
    val organisationName: String,
    val outcomeType: String,
    val primaryReason: String,
    val valueDriverOrObjectionOvercome: String,
    val competitorOrAlternative: String,
    val pricingFeedback: String,
    val timingOrProductGapNote: String,
    val salesCycleDays: Int?,
    val sourceChannel: String,
    val ariaFeedbackDirective: String,
    val ezraFeedbackDirective: String,
    val calderFeedbackDirective: String,
    val recordedAt: String
)
