/*
 * Holds one point-in-time record of conversion funnel counts, optional stage-to-stage rates, stage
 * records and fixed handoff text, as an immutable value kotlinx.serialization can encode and
 * decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent and take those defaults, while the counts
 * without defaults, truthfulnessNotice and capturedAt must be present.
 */
@Serializable
data class AriaConversionFunnelSnapshot(
    val source: String,
    val observedWebsiteVisitors: Int = 0,
    val observedPricingPageViews: Int = 0,
    val observedExternalBusinessTenants: Int,
    val observedApprovedCompanyRegistrations: Int,
    val observedCheckoutSessionsInitiated: Int,
    val observedActivePaidCalderSubscriptions: Int,
    val observedVerifiedExternalMrrMinor: Long,
    val currency: String = "NZD",
    val visitorToRegistrationRatePct: Double? = null,
    val registrationToCheckoutRatePct: Double? = null,
    val checkoutToPaidRatePct: Double? = null,
    val canonicalStages: List<AriaFunnelStageRecord> = emptyList(),
    val rhysRevenueBoundaryStage: String = "QUALIFIED",
    val rhysHandoffRule: String =
        "ARIA owns demand generation, funnel telemetry, and qualification through QUALIFIED; RHYS owns active commercial execution from ASSESSMENT_DISCOVERY through OPPORTUNITY, CUSTOMER, and EXPANSION.",
    val truthfulnessNotice: String,
    val capturedAt: String,
)
