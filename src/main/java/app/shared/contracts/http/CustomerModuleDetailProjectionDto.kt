/*
 * Detail of one module for a tenant: offers, connections, assignments, visible bundles, plans,
 * trial-eligible offer ids and provider auth availability. Only primaryOffer and
 * effectiveEntitlement are nullable, defaulting to null, and evaluatedAt is an Instant sent as an
 * ISO-8601 string.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CustomerModuleDetailProjectionDto(
    val tenantId: String,
    val module: ModuleDefinitionDetailDto,
    val offers: List<CommercialOfferDto>,
    val primaryOffer: CommercialOfferDto? = null,
    val commercialAccess: CommercialAccessDto,
    val connections: List<TenantConnectionSummaryDto>,
    val assignments: List<AgentModuleAssignmentDto>,
    val effectiveEntitlement: EffectiveEntitlementDto? = null,
    val visibleBundles: List<ModuleBundleDto>,
    val availabilityPlans: List<CommercialPlanDto>,
    val trialEligibleOfferIds: List<String>,
    val providerAuth: CustomerProviderAuthAvailabilityDto,
    val evaluatedAt: Instant,
)
