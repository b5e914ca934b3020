/*
 * One catalogue module from a customer's view: offers, commercial access, connection status and
 * counts; only primaryOffer and effectiveEntitlement may be null, and both default to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCatalogueModuleProjectionDto(
    val module: ModuleDefinitionSummaryDto,
    val summary: String,
    val offers: List<CommercialOfferDto>,
    val primaryOffer: CommercialOfferDto? = null,
    val commercialAccess: CommercialAccessDto,
    val connectionStatus: ConnectionStatusDto,
    val activeAssignmentCount: Int,
    val effectiveEntitlement: EffectiveEntitlementDto? = null,
    val visibleBundleCount: Int,
)
