package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A measured snapshot of infrastructure spend split by founder capital and revenue funding. */
@Serializable
data class InfrastructureCapitalMetrics(
    val tenantId: String,
    val founderInfrastructureCapitalUsd: Double,
    val revenueFundedInfrastructureUsd: Double,
    val infrastructureCostPerCustomerUsd: Double? = null,
    val modelCostPerCustomerUsd: Double? = null,
    val totalDeliveryCostPerCustomerUsd: Double? = null,
    val infrastructurePercentRevenue: Double? = null,
    val grossMargin: Double? = null,
    val measuredAt: Instant,
    val evidenceRefs: List<String> = emptyList(),
    val traceId: String,
)
