/*
 * Describes a serializable spending and conduct policy, with limits, currency, authorities kept by
 * the founder, banned tactics and two status flags; the defaults start with approval required and
 * both amount limits at zero.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes its default, but updatedAt has none, so
 * input without it fails to decode.
 */
@Serializable
data class AriaFounderControlPolicy(
    val founderApprovalRequiredForSpend: Boolean = true,
    val approvedPaidSpendCeilingMinor: Long = 0L,
    val currency: String = "NZD",
    val boundedAutonomyMaxRoutineExperimentCostMinor: Long = 0L,
    val founderRetainedAuthorities: List<String> = listOf(
        "TOTAL_SPEND_AND_PAID_MEDIA_BUDGET",
        "MAJOR_CAMPAIGN_DIRECTION",
        "PRICING_CHANGES",
        "LARGE_COMMERCIAL_COMMITMENTS",
        "PUBLIC_POSITIONING_CHANGES",
        "SENSITIVE_CUSTOMER_OUTREACH",
        "PROHIBITED_CHANNELS",
    ),
    val prohibitedChannelsAndTactics: List<String> = listOf(
        "UNAPPROVED_PAID_ADVERTISING",
        "PURCHASED_OR_HARVESTED_CONTACT_LISTS",
        "UNSOLICITED_MASS_COLD_SPAM",
        "DECEPTIVE_URGENCY_OR_FAKE_SOCIAL_PROOF",
        "UNAUTHORISED_DISCOUNTING_BELOW_NZD_299",
    ),
    val emergencyPauseActive: Boolean = false,
    val zeroCashDisciplineActive: Boolean = true,
    val updatedAt: String,
)
