/*
 * Serializable commercial metadata: entitlement mode, billing metric, and an optional price
 * reference defaulting to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CommercialMetadataDto(
    val entitlementMode: EntitlementModeDto,
    val billingMetric: BillingMetricDto,
    val priceReference: String? = null,
)
