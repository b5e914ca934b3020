/*
 * Builds per-tenant, customer-facing views of the module marketplace by joining module
 * definitions, commercial offers and bundles, connections, assignments and entitlements. The
 * shared catalogueAt step keeps only published, non-fixture modules that have at least one offer
 * live at the evaluation instant, and turns each into a card. detail rebuilds the catalogue at one
 * instant, picks that module's card and adds assignments, connections, bundles, plans,
 * trial-eligible offers and provider-auth availability. Both public entry points return null for a
 * blank or unknown tenant, and each reads the injected clock once, so every window check in a
 * request uses the same instant.
 */
package app.host.module

import app.host.module.auth.ConnectorAuthRegistry
import app.host.persistence.CommercialRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.ModuleRepository
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.AuthTypeDto
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CommercialAccessDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.ConnectionStatusDto
import app.shared.contracts.http.ConnectorTypeDto
import app.shared.contracts.http.CustomerCatalogueModuleProjectionDto
import app.shared.contracts.http.CustomerCatalogueProjectionDto
import app.shared.contracts.http.CustomerModuleDetailProjectionDto
import app.shared.contracts.http.CustomerProviderAuthAvailabilityDto
import app.shared.contracts.http.EffectiveEntitlementDto
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.ModuleBundleDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.OfferStatusDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Replacing the now parameter fixes the instant that offer windows are checked against and that
 * detail reports as evaluatedAt.
 */
class CustomerModuleProjectionService(
    private val modules: ModuleRepository,
    private val commercial: CommercialRepository,
    private val connections: ConnectionRepository,
    private val catalogueService: CommercialCatalogueService,
    private val authRegistry: ConnectorAuthRegistry,
    private val now: () -> Instant = { Clock.System.now() },
) {
    // Null means the tenant id is blank or unknown, which callers can tell apart from a tenant
    // with an empty catalogue.
    fun catalogue(tenantId: String): CustomerCatalogueProjectionDto? {
        if (!hasTenant(tenantId)) return null
        return catalogueAt(tenantId, now())
    }

    fun detail(tenantId: String, moduleId: String): CustomerModuleDetailProjectionDto? {
        // A blank module id is rejected before any repository call.
        if (moduleId.isBlank() || !hasTenant(tenantId)) return null
        // Captured once, so the catalogue pass and the reported evaluatedAt agree even if the
        // request runs across a window boundary.
        val evaluatedAt = now()
        // A module missing from the catalogue gives null, so a module with no live public offer
        // has no detail view either; the card supplies offers, access and entitlement.
        val card = catalogueAt(tenantId, evaluatedAt).modules.firstOrNull { it.module.id == moduleId } ?: return null
        // The definition is read again and the published and fixture checks are repeated, so a
        // definition that changes between the two reads still gives null.
        val module = modules.moduleDefinitionById(moduleId)
            ?.takeIf { it.lifecycleStatus == ModuleLifecycleDto.PUBLISHED }
            ?.takeUnless { isDevelopmentFixture(it.key) }
            ?: return null
        // Unlike the card's activeAssignmentCount, these lists are not filtered by status.
        val assignments = modules.listAssignments(tenantId).filter { it.moduleId == moduleId }
        val moduleConnections = connections.listConnections(tenantId).filter { it.moduleId == moduleId }
        val bundles = commercial.bundlesForModule(moduleId).filter(::isMarketplaceBundle)
        val plans = commercial.plansForModule(moduleId)
        // Only the card's offers are checked, so trial eligibility is limited to offers already
        // filtered as live and public.
        val trialEligibleOfferIds = card.offers
            .filter { offer -> isTrialEligible(tenantId, moduleId, offer) }
            .map(CommercialOfferDto::id)
        return CustomerModuleDetailProjectionDto(
            tenantId = tenantId,
            module = module,
            offers = card.offers,
            primaryOffer = card.primaryOffer,
            commercialAccess = card.commercialAccess,
            connections = moduleConnections,
            assignments = assignments,
            effectiveEntitlement = card.effectiveEntitlement,
            visibleBundles = bundles,
            availabilityPlans = plans,
            trialEligibleOfferIds = trialEligibleOfferIds,
            providerAuth = providerAuth(module.key, module.connectorType),
            evaluatedAt = evaluatedAt,
        )
    }

    private fun catalogueAt(
        tenantId: String,
        evaluatedAt: Instant,
    ): CustomerCatalogueProjectionDto {
        // The repository order is kept inside each group, so the first offer for a module becomes
        // its primaryOffer.
        val offersByModule = commercial.listPublishedOffers()
            .filter { offer -> isMarketplaceOffer(offer, evaluatedAt) }
            .groupBy { it.moduleId }
        // Counts (module, bundle) pairs from public bundles; for example, bundles B1 {m1, m2} and
        // B2 {m1} give m1 → 2 and m2 → 1.
        val bundleCountsByModule = commercial.listPublishedBundles()
            .filter(::isMarketplaceBundle)
            .flatMap { bundle -> bundle.memberModuleIds.map { moduleId -> moduleId to bundle.id } }
            .groupingBy { it.first }
            .eachCount()
        val statusesByModule = connections.listConnections(tenantId).groupBy { it.moduleId }
        // Only ACTIVE assignments count, and modules with none are absent from the map, so the
        // card falls back to 0.
        val assignmentCountsByModule = modules.listAssignments(tenantId)
            .asSequence()
            .filter { it.status == AssignmentStatusDto.ACTIVE }
            .groupingBy { it.moduleId }
            .eachCount()
        val cards = modules.listModuleDefinitions()
            .asSequence()
            .filter { it.lifecycleStatus == ModuleLifecycleDto.PUBLISHED }
            .filterNot { isDevelopmentFixture(it.key) }
            .mapNotNull { module ->
                val offers = offersByModule[module.id].orEmpty()
                // Modules with no marketplace offer are dropped, so they also leave the totals
                // below.
                if (offers.isEmpty()) return@mapNotNull null
                val effective = catalogueService.effectiveEntitlement(tenantId, module.id)
                // Each offer costs up to two trial-history lookups until one eligible offer is
                // found.
                val trialAvailable = offers.any { offer -> isTrialEligible(tenantId, module.id, offer) }
                CustomerCatalogueModuleProjectionDto(
                    module = module,
                    summary = module.description,
                    offers = offers,
                    primaryOffer = offers.firstOrNull(),
                    commercialAccess = commercialAccess(module.entitlementMode, effective, trialAvailable),
                    connectionStatus = connectionStatus(statusesByModule[module.id].orEmpty().map { it.status }),
                    activeAssignmentCount = assignmentCountsByModule[module.id] ?: 0,
                    effectiveEntitlement = effective,
                    visibleBundleCount = bundleCountsByModule[module.id] ?: 0,
                )
            }
            .toList()
        // All three totals are computed from the filtered cards, not from every module definition.
        return CustomerCatalogueProjectionDto(
            tenantId = tenantId,
            modules = cards,
            availableModuleCount = cards.size,
            entitledModuleCount = cards.count { it.effectiveEntitlement?.active == true },
            connectedModuleCount = cards.count { it.connectionStatus == ConnectionStatusDto.CONNECTED },
        )
    }

    private fun hasTenant(tenantId: String): Boolean =
        tenantId.isNotBlank() && modules.tenantById(tenantId) != null

    // The window is start-inclusive and end-exclusive, and a null bound is open; an offer whose
    // endsAt equals the evaluation instant is already excluded.
    private fun isMarketplaceOffer(offer: CommercialOfferDto, at: Instant): Boolean {
        val startsAt = offer.startsAt
        val endsAt = offer.endsAt
        return offer.status == OfferStatusDto.PUBLISHED &&
            offer.visibility == CatalogueVisibilityDto.PUBLIC &&
            offer.isPublic &&
            (startsAt == null || startsAt <= at) &&
            (endsAt == null || endsAt > at)
    }

    private fun isMarketplaceBundle(bundle: ModuleBundleDto): Boolean =
        bundle.visibility == CatalogueVisibilityDto.PUBLIC && bundle.isPublic

    // A null or zero trialDays never qualifies, and any earlier trial of this offer, or of any
    // offer for this module, blocks a new trial.
    private fun isTrialEligible(
        tenantId: String,
        moduleId: String,
        offer: CommercialOfferDto,
    ): Boolean =
        (offer.trialDays ?: 0) > 0 &&
            commercial.trialHistoryForTenantOffer(tenantId, offer.id).isEmpty() &&
            commercial.trialHistoryForTenantModule(tenantId, moduleId).isEmpty()

    // Precedence runs from an active entitlement, to lapsed sources, to an available trial, to the
    // module's entitlement mode; for example, an inactive entitlement with no sources, a trial
    // offer and PAID_ADDON mode gives TRIAL_AVAILABLE.
    private fun commercialAccess(
        mode: EntitlementModeDto,
        effective: EffectiveEntitlementDto,
        trialAvailable: Boolean,
    ): CommercialAccessDto {
        if (effective.active) {
            return when (effective.sourceType) {
                EntitlementSourceTypeDto.FREE -> CommercialAccessDto.FREE_ENABLED
                EntitlementSourceTypeDto.TRIAL -> CommercialAccessDto.TRIALING
                else -> CommercialAccessDto.OWNED
            }
        }
        // Sources exist but none is active, so the tenant held access before; only a SUSPENDED
        // status is reported apart, and everything else reads as EXPIRED.
        if (effective.contributingSources.isNotEmpty()) {
            return if (effective.status == EntitlementStatusDto.SUSPENDED) {
                CommercialAccessDto.SUSPENDED
            } else {
                CommercialAccessDto.EXPIRED
            }
        }
        if (trialAvailable) return CommercialAccessDto.TRIAL_AVAILABLE
        return when (mode) {
            EntitlementModeDto.FREE -> CommercialAccessDto.FREE_AVAILABLE
            EntitlementModeDto.INCLUDED_IN_PLAN -> CommercialAccessDto.INCLUDED_IN_PLAN
            EntitlementModeDto.PAID_ADDON -> CommercialAccessDto.PAID
            EntitlementModeDto.BUNDLE -> CommercialAccessDto.BUNDLE_ONLY
            EntitlementModeDto.ENTERPRISE -> CommercialAccessDto.ENTERPRISE
            EntitlementModeDto.USAGE_BASED -> CommercialAccessDto.USAGE_BASED
        }
    }

    // An empty list gives NOT_CONNECTED, and statuses [ERROR, DEGRADED] give DEGRADED.
    private fun connectionStatus(statuses: List<ConnectionStatusDto>): ConnectionStatusDto {
        // Lower value wins: the healthiest connection determines the module's status.
        val priority = mapOf(
            ConnectionStatusDto.CONNECTED to 0,
            ConnectionStatusDto.DEGRADED to 1,
            ConnectionStatusDto.CONNECTING to 2,
            ConnectionStatusDto.AUTH_EXPIRED to 3,
            ConnectionStatusDto.ERROR to 4,
            ConnectionStatusDto.REVOKED to 5,
            ConnectionStatusDto.NOT_CONNECTED to 6,
        )
        // getValue throws NoSuchElementException for a key not in the map, so every
        // ConnectionStatusDto constant must have a priority.
        return statuses.minByOrNull { priority.getValue(it) } ?: ConnectionStatusDto.NOT_CONNECTED
    }

    private fun providerAuth(
        moduleKey: String,
        connectorType: ConnectorTypeDto,
    ): CustomerProviderAuthAvailabilityDto {
        // The when has no else branch, so a new ConnectorTypeDto constant must be mapped here
        // before this compiles.
        val authType = when (connectorType) {
            ConnectorTypeDto.OAUTH -> AuthTypeDto.OAUTH2
            ConnectorTypeDto.API_KEY -> AuthTypeDto.API_KEY
            ConnectorTypeDto.LOCAL_DB -> AuthTypeDto.NONE
        }
        val adapter = authRegistry.adapterFor(moduleKey)
        // The match is by constant name, and a missing adapter for the module key gives false.
        val providerAvailable = adapter?.authType?.name == authType.name
        // Any auth type other than OAuth needs nothing beyond a matching adapter; for OAuth, only
        // whether the probe URL is null is used.
        val authorizationConfigured = when {
            !providerAvailable -> false
            // OAuth counts as configured only if the adapter can build an authorization URL.
            authType == AuthTypeDto.OAUTH2 -> adapter?.buildAuthorizationUrl(
                redirectUri = "http://127.0.0.1:0/callback",
                state = "customer-catalogue-probe",
                pkceChallenge = "customer-catalogue-probe",
            ) != null

            else -> true
        }
        // The first failing check sets the reason, so a missing adapter hides any configuration
        // state.
        val reason = when {
            !providerAvailable -> "No matching provider adapter is installed on this Host"
            !authorizationConfigured -> "Provider authorization is not configured on this Host"
            else -> "Provider adapter is available on this Host"
        }
        return CustomerProviderAuthAvailabilityDto(
            authType = authType,
            customerMayManageConnection = connectorType != ConnectorTypeDto.LOCAL_DB,
            providerAdapterAvailable = providerAvailable,
            authorizationConfigured = authorizationConfigured,
            reason = reason,
        )
    }

    // Matching by key keeps this module out of both the catalogue and the detail views.
    private fun isDevelopmentFixture(moduleKey: String): Boolean = moduleKey == "demo-crm"
}
