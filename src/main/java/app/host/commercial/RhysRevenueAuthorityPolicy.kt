/*
 * Holds a serializable policy record that sorts revenue actions into autonomous, approval-required
 * and prohibited lists, plus discount, payment-term and outreach settings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields take these defaults (discount cap 0, freeze on), while the three
 * lists, outreach rule and timestamp must be present.
 */
@Serializable
data class RhysRevenueAuthorityPolicy(
    val autonomousLowRiskActions: List<String>,
    val founderApprovalRequiredActions: List<String>,
    val prohibitedActions: List<String>,
    val maxAutonomousDiscountPct: Int = 0,
    val standardPaymentTerms: String = "Revolut Live recurring card/account billing or approved 14-day NZD invoice/PO terms",
    val externalOutreachFreezeActive: Boolean = true,
    val externalOutreachRule: String,
    val updatedAt: String,
)
