package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Serialized field names follow the property names, so renaming a property changes the wire
 * format.
 */
@Serializable
data class OperatingViewCommercialSummaryDto(
    val activePipelineCents: Long,        // Integer cents
    val committedRevenueCents: Long,      // Integer cents
    val settledCashRevenueCents: Long,    // Integer cents
    val outstandingReceivableCents: Long, // Integer cents
    val keyOpportunities: List<String>
)
