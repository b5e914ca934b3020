/*
 * Manages the commercial catalogue and the tenant entitlement sources it produces, and keeps one
 * projected entitlement record per tenant and module in step with those sources. Catalogue methods
 * validate requests and insert offers, bundles and plans under ids hashed from their keys. The
 * free, trial, provision, cancel and status methods write subscriptions and sources, then call
 * reconcileGate1, which evaluates all of a pair's sources at one instant through
 * effectiveEntitlementAt and upserts the ModuleRepository entitlement. Audit records and broadcast
 * events follow those writes. Time comes from the injected now function, except for event
 * timestamps, which use the system clock.
 */
package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.CommercialRepository
import app.host.persistence.ModuleRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.BillingMetricDto
import app.shared.contracts.http.BundleStatusDto
import app.shared.contracts.http.CancelSubscriptionRequest
import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.CheckoutResultDto
import app.shared.contracts.http.CommercialOfferDto
import app.shared.contracts.http.CommercialPlanDto
import app.shared.contracts.http.CreateBundleRequest
import app.shared.contracts.http.CreateOfferRequest
import app.shared.contracts.http.CreatePlanRequest
import app.shared.contracts.http.EffectiveEntitlementDto
import app.shared.contracts.http.EnableFreeModuleRequest
import app.shared.contracts.http.EntitlementModeDto
import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.ModuleBundleDto
import app.shared.contracts.http.OfferStatusDto
import app.shared.contracts.http.OfferTypeDto
import app.shared.contracts.http.PlanStatusDto
import app.shared.contracts.http.ProvisionSubscriptionRequest
import app.shared.contracts.http.StartTrialRequest
import app.shared.contracts.http.SubscriptionStatusDto
import app.shared.contracts.http.TenantSubscriptionDto
import app.shared.contracts.http.UpdateSubscriptionStatusRequest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.security.MessageDigest
import java.util.UUID

/**
 * The rank comes from EntitlementSourceStrength.from applied to the source type;
 * effectiveEntitlementAt picks the highest rank.
 */
private fun EntitlementSourceDto.strength(): EntitlementSourceStrength =
    EntitlementSourceStrength.from(sourceType)

/**
 * Orders two sources by ascending rank; a negative result means a is the weaker source.
 */
private fun compareSources(a: EntitlementSourceDto, b: EntitlementSourceDto): Int =
    a.strength().rank.compareTo(b.strength().rank)

/**
 * Commercial catalogue orchestration above Gate 1 entitlement records.
 * Multiple active grant sources are unioned by strength; weaker sources are only
 * consulted for fallback reporting.
 */
class CommercialCatalogueService(
    private val moduleRepo: ModuleRepository,
    private val commercialRepo: CommercialRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val now: () -> Instant = { Clock.System.now() },
    /** Billing adapter hook. Default NoopBillingProvider keeps flows working without vendor calls. */
    private val billingProvider: BillingProvider = NoopBillingProvider,
) {

    // ── Catalogue ──────────────────────────────────────────────────────────

    fun createOffer(req: CreateOfferRequest): CommercialOfferDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.name.isNotBlank()) { "offer name is required" }
        require(moduleRepo.moduleDefinitionById(req.moduleId) != null) {
            "module not found: ${req.moduleId}"
        }
        // Only a non-null currency is checked, and only for length: EUR passes, EURO fails.
        req.currency.let { c ->
            if (c != null) require(c.length == 3) { "currency must be ISO-4217" }
        }
        req.monthlyAmountMinor.let { a -> if (a != null) require(a >= 0L) { "amount cannot be negative" } }
        req.annualAmountMinor.let { a -> if (a != null) require(a >= 0L) { "amount cannot be negative" } }
        // Every offer type other than FREE needs a currency, while the amounts may still be null
        // or zero.
        if (req.offerType != OfferTypeDto.FREE) {
            require(req.currency != null) { "paid offer requires currency" }
        }

        // Derive the id deterministically from module and idempotency key:
        // the same key always yields the same id.
        val derivedId = stableId("offer", "${req.moduleId}/${req.idempotencyKey}")
        // Offers are published at once and marked public only when their visibility is PUBLIC.
        commercialRepo.createOffer(
            id = derivedId,
            moduleId = req.moduleId,
            name = req.name,
            description = req.description,
            offerType = req.offerType,
            status = OfferStatusDto.PUBLISHED,
            billingMetric = req.billingMetric,
            currency = req.currency,
            monthlyAmountMinor = req.monthlyAmountMinor,
            annualAmountMinor = req.annualAmountMinor,
            trialDays = req.trialDays,
            includedQuantity = req.includedQuantity,
            usageUnit = req.usageUnit,
            marketplaceListingId = null,
            catalogueVisibility = req.visibility,
            isPublic = req.visibility == CatalogueVisibilityDto.PUBLIC,
            sortOrder = req.sortOrder,
            metadata = null,
        )
        // !! throws NullPointerException if the repository returns no offer for the derived id.
        return commercialRepo.offerById(derivedId)!!
    }

    fun createBundle(req: CreateBundleRequest): ModuleBundleDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.key.isNotBlank()) { "bundle key is required" }
        // A duplicate key fails this require before any write, so a retry with the same key throws
        // IllegalArgumentException rather than returning the existing bundle.
        require(commercialRepo.bundleByKey(req.key) == null) {
            "bundle key already exists: ${req.key}"
        }
        // Every member module must exist; an empty member list passes this check.
        req.memberModuleIds.forEach { mid ->
            require(moduleRepo.moduleDefinitionById(mid) != null) {
                "bundle member module not found: $mid"
            }
        }
        // Same bundle key → same id.
        val derivedId = stableId("bundle", req.key)
        commercialRepo.createBundle(
            id = derivedId,
            key = req.key,
            name = req.name,
            description = req.description,
            status = BundleStatusDto.PUBLISHED,
            catalogueVisibility = req.visibility,
            currency = req.currency,
            monthlyAmountMinor = req.monthlyAmountMinor,
            annualAmountMinor = req.annualAmountMinor,
            trialDays = req.trialDays,
            isPublic = req.visibility == CatalogueVisibilityDto.PUBLIC,
            sortOrder = req.sortOrder,
            memberModuleIds = req.memberModuleIds,
        )
        return commercialRepo.bundleById(derivedId)!!
    }

    fun createPlan(req: CreatePlanRequest): CommercialPlanDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.key.isNotBlank()) { "plan key is required" }
        // As with bundles, a repeated plan key throws before anything is written.
        require(commercialRepo.planByKey(req.key) == null) { "plan key already exists: ${req.key}" }
        // Every included module must exist; an empty inclusion list passes.
        req.moduleInclusions.forEach { inc ->
            require(moduleRepo.moduleDefinitionById(inc.moduleId) != null) {
                "plan module not found: ${inc.moduleId}"
            }
        }
        val derivedId = stableId("plan", req.key)
        commercialRepo.createPlan(
            id = derivedId,
            key = req.key,
            tier = req.tier,
            name = req.name,
            description = req.description,
            status = PlanStatusDto.PUBLISHED,
            currency = req.currency,
            monthlyAmountMinor = req.monthlyAmountMinor,
            annualAmountMinor = req.annualAmountMinor,
            isDefault = req.isDefault,
            sortOrder = req.sortOrder,
            moduleInclusions = req.moduleInclusions,
        )
        return commercialRepo.planById(derivedId)!!
    }

    // ── Read-side ──────────────────────────────────────────────────────────

    fun listOfPlans(): List<CommercialPlanDto> = commercialRepo.listPublishedPlans()
    fun listOfBundles(): List<ModuleBundleDto> = commercialRepo.listPublishedBundles()
    fun listOfOffers(): List<CommercialOfferDto> = commercialRepo.allOffers()

    fun listSubscriptionsForTenant(tenantId: String): List<TenantSubscriptionDto> {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        return commercialRepo.listSubscriptionsForTenant(tenantId)
    }

    fun subscriptionForTenant(tenantId: String, subscriptionId: String): TenantSubscriptionDto? {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        return commercialRepo.subscriptionForTenant(tenantId, subscriptionId)
    }

    fun effectiveEntitlement(tenantId: String, moduleId: String): EffectiveEntitlementDto =
        effectiveEntitlementAt(tenantId, moduleId, now())

    /**
     * Strongest-active union effective entitlement.
     *
     * Active/unexpired sources for the pair are unioned; the projection prefers
     * the strongest granting source by [EntitlementSourceStrength]. Weaker
     * active sources remain on [EffectiveEntitlementDto.contributingSources]
     * for fallback reporting but never shadow a stronger active grant.
     */
    private fun effectiveEntitlementAt(
        tenantId: String,
        moduleId: String,
        t: Instant,
    ): EffectiveEntitlementDto {
        // Blank ids return a denial without reading any source.
        if (tenantId.isBlank() || moduleId.isBlank()) {
            return denied(tenantId, moduleId, "blank tenant or module")
        }
        val sources = commercialRepo.entitlementSourcesForTenantModule(tenantId, moduleId)

        // Filter to active + not-expired.
        val live = sources.filter {
            // A source is live when it is ACTIVE and its expiry is strictly after t. An expiry
            // equal to t already counts as dead, and a null expiry never expires.
            it.status == EntitlementStatusDto.ACTIVE &&
                (it.expiresAt?.let { exp -> exp > t } ?: true)
        }
        if (live.isEmpty()) {
            // The reported status is that of the first non-ACTIVE source in repository order. If
            // every source is ACTIVE but expired, or there are no sources, EXPIRED is reported.
            val recentDead = sources.firstOrNull { it.status != EntitlementStatusDto.ACTIVE }
            return EffectiveEntitlementDto(
                tenantId = tenantId,
                moduleId = moduleId,
                granted = false,
                status = recentDead?.status ?: EntitlementStatusDto.EXPIRED,
                contributingSources = sources,
                denialReason = if (sources.isEmpty()) "no entitlement sources"
                else "all sources expired or suspended",
            )
        }

        // Among live sources the highest rank wins. sortedByDescending is stable, so among equal
        // ranks the source listed first by the repository wins.
        val winner = live.sortedByDescending { EntitlementSourceStrength.from(it.sourceType).rank }.first()
        // On a grant, denialReason holds an explanation such as active via SUBSCRIPTION.
        // contributingSources lists every source, including dead ones.
        return EffectiveEntitlementDto(
            tenantId = tenantId,
            moduleId = moduleId,
            granted = true,
            status = EntitlementStatusDto.ACTIVE,
            sourceType = winner.sourceType,
            sourceId = winner.sourceId,
            subscriptionId = winner.subscriptionId,
            contributingSources = sources,
            denialReason = "active via ${winner.sourceType}",
        )
    }

    /** Recomputes the union result and writes it back to the Gate 1 entitlement record. */
    fun reconcileEntitlementProjection(tenantId: String, moduleId: String): EffectiveEntitlementDto {
        // An unknown tenant or module throws IllegalArgumentException before anything is written.
        require(moduleRepo.tenantById(tenantId) != null) { "tenant not found" }
        require(moduleRepo.moduleDefinitionById(moduleId) != null) { "module not found" }
        val effective = effectiveEntitlement(tenantId, moduleId)
        // The mode comes from the winning source type through mapMode; when nothing is granted it
        // defaults to PAID_ADDON, and the projected status stays non-active.
        val mode = effective.sourceType?.let(::mapMode) ?: EntitlementModeDto.PAID_ADDON
        // Returns reconcileGate1's own evaluation, taken at a fresh clock reading, rather than the
        // evaluation computed just above.
        return reconcileGate1(tenantId, moduleId, mode, BillingMetricDto.UNLIMITED)
    }

    // ── Free entitlement ──────────────────────────────────────────────────

    fun enableFreeModule(req: EnableFreeModuleRequest): EffectiveEntitlementDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(moduleRepo.tenantById(req.tenantId) != null) { "tenant not found: ${req.tenantId}" }
        // An unknown module throws IllegalStateException through checkNotNull, whereas an unknown
        // tenant throws IllegalArgumentException.
        val moduleDef = checkNotNull(moduleRepo.moduleDefinitionById(req.moduleId)) {
            "module not found: ${req.moduleId}"
        }

        // Resolve the free offer records available for this module — at least one required.
        val freeOffer = commercialRepo.offersForModule(req.moduleId)
            .firstOrNull { it.offerType == OfferTypeDto.FREE }
            ?: error("no free offer for module: ${req.moduleId}")

        // Idempotency: look for an existing FREE source for the same tenant/module/offer.
        val existing = commercialRepo.entitlementSourcesForTenantModule(req.tenantId, req.moduleId)
            .firstOrNull { it.sourceType == EntitlementSourceTypeDto.FREE && it.sourceId == freeOffer.id }

        // An existing FREE source for the same offer is reused. Otherwise the id is hashed from
        // tenant, module and offer, so the id does not depend on the idempotency key.
        val sourceId = existing?.id
            ?: stableId("entsrc", "${req.tenantId}/${req.moduleId}/FREE/${freeOffer.id}")
        // Only the first call writes the source and an audit entry; reconciliation and the
        // activation event happen on every call, including repeats.
        if (existing == null) {
            commercialRepo.createEntitlementSource(
                id = sourceId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                sourceType = EntitlementSourceTypeDto.FREE,
                sourceId = freeOffer.id,
                subscriptionId = null,
                status = EntitlementStatusDto.ACTIVE,
                startsAt = now(),
                expiresAt = null,
                limits = null,
            )
            commercialAudit(req.tenantId, req.moduleId, "FREE_ENABLED", "free module enabled via offer ${freeOffer.id}")
        }
        reconcileGate1(req.tenantId, req.moduleId, EntitlementModeDto.FREE, BillingMetricDto.UNLIMITED)
        broadcast(
            EventType.MODULE_ENTITLEMENT_ACTIVATED,
            EventPayload.ModuleEntitlementActivated(
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                sourceType = "FREE",
                sourceId = sourceId,
                message = "free module enabled",
            ),
        )
        // The returned entitlement is recomputed after reconciliation, at a new clock reading.
        return effectiveEntitlement(req.tenantId, req.moduleId)
    }

    // ── Trial ──────────────────────────────────────────────────────────────

    /**
     * Start a trial. One trial per tenant per offer and per module — guarded
     * via trial history and broadcast as MODULE_SUBSCRIPTION_CHANGED.
     */
    fun startTrial(req: StartTrialRequest): TenantSubscriptionDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(moduleRepo.tenantById(req.tenantId) != null) { "tenant not found: ${req.tenantId}" }
        val offer = checkNotNull(commercialRepo.offerById(req.offerId)) {
            "offer not found: ${req.offerId}"
        }
        // A null or non-positive trialDays means the offer has no trial, and the request fails.
        val trialDays = offer.trialDays
        require(trialDays != null && trialDays > 0) {
            "offer does not support trial"
        }
        val moduleId = offer.moduleId
        // One trial per tenant per offer.
        val prior = commercialRepo.trialHistoryForTenantOffer(req.tenantId, offer.id)
        // Both history lists must be empty, so an earlier trial of a different offer for the same
        // module also blocks this one.
        require(prior.isEmpty()) { "trial already used for this offer" }
        // One trial per tenant per module.
        val priorModule = commercialRepo.trialHistoryForTenantModule(req.tenantId, moduleId)
        require(priorModule.isEmpty()) { "trial already used for this module" }

        val startAt = now()
        // Example: trialDays 14 adds 14 × 86,400 = 1,209,600 seconds. fromEpochSeconds drops any
        // sub-second part of the start time.
        val endAt = Instant.fromEpochSeconds(startAt.epochSeconds + trialDays * 24L * 3600L)
        // The subscription, source and history ids all hash the idempotency key, so a retry
        // computes the same ids; once history from the first attempt exists, the checks above
        // reject the retry.
        val subId = stableId("sub", "${req.tenantId}/trial/${offer.id}/${req.idempotencyKey}")
        commercialRepo.createSubscription(
            id = subId,
            tenantId = req.tenantId,
            planId = null,
            offerId = offer.id,
            bundleId = null,
            status = SubscriptionStatusDto.TRIALING,
            startsAt = startAt,
            endsAt = endAt,
            currentPeriodStart = startAt,
            currentPeriodEnd = endAt,
            externalBillingRef = null,
            metadata = "trial:${offer.id}",
        )
        val srcId = stableId("entsrc", "${req.tenantId}/$moduleId/TRIAL/$subId")
        // The TRIAL source expires together with the subscription, so effectiveEntitlementAt stops
        // counting it after endAt with no further write.
        commercialRepo.createEntitlementSource(
            id = srcId,
            tenantId = req.tenantId,
            moduleId = moduleId,
            sourceType = EntitlementSourceTypeDto.TRIAL,
            sourceId = offer.id,
            subscriptionId = subId,
            status = EntitlementStatusDto.ACTIVE,
            startsAt = startAt,
            expiresAt = endAt,
            limits = null,
        )
        commercialRepo.createTrialHistory(
            id = stableId("trial", "${req.tenantId}/${offer.id}/${req.idempotencyKey}"),
            tenantId = req.tenantId,
            offerId = offer.id,
            moduleId = moduleId,
            subscriptionId = subId,
            startedAt = startAt,
            expiresAt = endAt,
        )
        // The projection is written as PAID_ADDON for a trial.
        reconcileGate1(req.tenantId, moduleId, EntitlementModeDto.PAID_ADDON, BillingMetricDto.UNLIMITED)
        commercialAudit(req.tenantId, moduleId, "TRIAL_STARTED", "trial started for offer ${offer.id}, ends $endAt")
        broadcast(
            EventType.MODULE_SUBSCRIPTION_CHANGED,
            EventPayload.ModuleSubscriptionChanged(
                tenantId = req.tenantId,
                subscriptionId = subId,
                moduleId = moduleId,
                status = "TRIALING",
                sourceType = "TRIAL",
            ),
        )
        return commercialRepo.subscriptionForTenant(req.tenantId, subId)!!
    }

    // ── Cancel ─────────────────────────────────────────────────────────────

    fun cancelSubscription(req: CancelSubscriptionRequest): TenantSubscriptionDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        val sub = checkNotNull(commercialRepo.subscriptionForTenant(req.tenantId, req.subscriptionId)) {
            "subscription not found for tenant: ${req.subscriptionId}"
        }
        // cancelAtPeriodEnd is passed only to the repository; the linked sources below are
        // suspended immediately either way.
        commercialRepo.cancelSubscription(req.tenantId, req.subscriptionId, req.cancelAtPeriodEnd)

        // Suspend the linked entitlement source(s) — never delete.
        val moduleId = subModuleId(sub)
        // If the subscription's pin no longer resolves to a module, it is cancelled without
        // touching sources, auditing or broadcasting.
        if (moduleId != null) {
            // Only sources tied to this subscription id on the resolved module are suspended; for
            // a bundle, that is its first member module.
            commercialRepo.entitlementSourcesForTenantModule(req.tenantId, moduleId)
                .filter { it.subscriptionId == req.subscriptionId }
                .forEach { commercialRepo.updateEntitlementSourceStatus(req.tenantId, it.id, EntitlementStatusDto.SUSPENDED) }
            reconcileGate1(req.tenantId, moduleId, EntitlementModeDto.PAID_ADDON, BillingMetricDto.UNLIMITED)
            commercialAudit(req.tenantId, moduleId, "SUBSCRIPTION_CANCELLED", "subscription ${req.subscriptionId} cancelled")
            broadcast(
                EventType.MODULE_ENTITLEMENT_SUSPENDED,
                EventPayload.ModuleEntitlementSuspended(
                    tenantId = req.tenantId,
                    moduleId = moduleId,
                    sourceType = "SUBSCRIPTION",
                    sourceId = req.subscriptionId,
                    message = "cancelled",
                ),
            )
        }
        return commercialRepo.subscriptionForTenant(req.tenantId, req.subscriptionId)!!
    }

    // ── Lifecycle: provision + status update ─────────────────────────────

    /**
     * Provision a subscription of an authoritative kind (MANUAL_GRANT,
     * ENTERPRISE, SUBSCRIPTION, DEV_PROVISIONING, PROMOTION), pinned to
     * exactly one of plan/offer/bundle.
     */
    fun provisionSubscription(req: ProvisionSubscriptionRequest): TenantSubscriptionDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(moduleRepo.tenantById(req.tenantId) != null) { "tenant not found: ${req.tenantId}" }
        // FREE, TRIAL, BUNDLE, PLAN, EXTERNAL_BILLING and LICENSE kinds are rejected here.
        require(
            req.provisioningKind == EntitlementSourceTypeDto.MANUAL_GRANT ||
                req.provisioningKind == EntitlementSourceTypeDto.ENTERPRISE ||
                req.provisioningKind == EntitlementSourceTypeDto.SUBSCRIPTION ||
                req.provisioningKind == EntitlementSourceTypeDto.DEV_PROVISIONING ||
                req.provisioningKind == EntitlementSourceTypeDto.PROMOTION,
        ) { "provisioningKind must be an authoritative kind, was ${req.provisioningKind}" }

        // Example: with planId and offerId both set the count is 2 and the check fails; with none
        // set it is 0 and it also fails.
        val sourceCount = listOfNotNull(req.planId, req.offerId, req.bundleId).size
        require(sourceCount == 1) { "subscription must pin exactly one of plan/offer/bundle" }

        val moduleId = requireNotNull(resolveProvisionModuleId(req)) {
            "could not resolve module for provisioning"
        }

        val startAt = req.periodStart ?: now()
        // A trial end date makes the status TRIALING and also becomes endsAt; without one the
        // subscription is ACTIVE and has no end.
        val status = if (req.trialEndsAt != null) SubscriptionStatusDto.TRIALING
                     else SubscriptionStatusDto.ACTIVE

        // The id hashes tenant, kind and idempotency key, so the same key under a different kind
        // produces a different subscription.
        val subId = stableId("sub", "${req.tenantId}/${req.provisioningKind.name}/${req.idempotencyKey}")
        commercialRepo.createSubscription(
            id = subId,
            tenantId = req.tenantId,
            planId = req.planId,
            offerId = req.offerId,
            bundleId = req.bundleId,
            status = status,
            startsAt = startAt,
            endsAt = req.trialEndsAt,
            currentPeriodStart = req.periodStart,
            currentPeriodEnd = req.periodEnd,
            externalBillingRef = req.externalBillingRef,
            metadata = req.metadata,
        )

        val srcId = stableId("entsrc", "${req.tenantId}/$moduleId/${req.provisioningKind.name}/$subId")
        // The source's sourceId is the subscription id, and the source expires at periodEnd; a
        // null periodEnd grants without expiry even when a trial end is set.
        commercialRepo.createEntitlementSource(
            id = srcId,
            tenantId = req.tenantId,
            moduleId = moduleId,
            sourceType = req.provisioningKind,
            sourceId = subId,
            subscriptionId = subId,
            status = EntitlementStatusDto.ACTIVE,
            startsAt = startAt,
            expiresAt = req.periodEnd,
            limits = req.limits,
        )

        // The projection mode follows the kind: ENTERPRISE projects as ENTERPRISE, and PROMOTION
        // or MANUAL_GRANT as PAID_ADDON.
        reconcileGate1(req.tenantId, moduleId, mapMode(req.provisioningKind), BillingMetricDto.UNLIMITED)
        commercialAudit(req.tenantId, moduleId, "PROVISIONED", "${req.provisioningKind} provisioned subscription $subId")
        broadcast(
            EventType.MODULE_ENTITLEMENT_ACTIVATED,
            EventPayload.ModuleEntitlementActivated(
                tenantId = req.tenantId,
                moduleId = moduleId,
                sourceType = req.provisioningKind.name,
                sourceId = srcId,
                message = "${req.provisioningKind} provisioned",
            ),
        )
        return commercialRepo.subscriptionForTenant(req.tenantId, subId)!!
    }

    /**
     * Apply a subscription status update. Cascades the change to linked
     * entitlement sources so suspended/cancelled subscriptions no longer
     * grant access. Emits a MODULE_SUBSCRIPTION_CHANGED event for the
     * subscription.
     */
    fun updateSubscriptionStatus(req: UpdateSubscriptionStatusRequest): TenantSubscriptionDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        val sub = checkNotNull(commercialRepo.subscriptionForTenant(req.tenantId, req.subscriptionId)) {
            "subscription not found for tenant: ${req.subscriptionId}"
        }

        commercialRepo.updateSubscriptionStatus(
            tenantId = req.tenantId,
            subscriptionId = req.subscriptionId,
            status = req.status,
            periodStart = req.periodStart,
            periodEnd = req.periodEnd,
            externalBillingRef = req.externalBillingRef,
        )

        val moduleId = subModuleId(sub)
        if (moduleId != null) {
            val linked = commercialRepo.entitlementSourcesForTenantModule(req.tenantId, moduleId)
                .filter { it.subscriptionId == req.subscriptionId }
            // Example: PAST_DUE suspends the linked sources, CANCELLED expires them, and PENDING
            // keeps them ACTIVE. The when has no else, so a new status constant must be mapped
            // before this compiles.
            val newSourceStatus: EntitlementStatusDto = when (req.status) {
                SubscriptionStatusDto.ACTIVE,
                SubscriptionStatusDto.TRIALING -> EntitlementStatusDto.ACTIVE
                SubscriptionStatusDto.SUSPENDED,
                SubscriptionStatusDto.PAST_DUE -> EntitlementStatusDto.SUSPENDED
                SubscriptionStatusDto.CANCELLED,
                SubscriptionStatusDto.EXPIRED -> EntitlementStatusDto.EXPIRED
                SubscriptionStatusDto.PENDING -> EntitlementStatusDto.ACTIVE
            }
            // Sources are set whatever their current status, so a move back to ACTIVE also
            // reactivates previously suspended sources; those past their expiresAt still do not
            // count.
            linked.forEach { commercialRepo.updateEntitlementSourceStatus(req.tenantId, it.id, newSourceStatus) }
            reconcileGate1(req.tenantId, moduleId, EntitlementModeDto.PAID_ADDON, BillingMetricDto.UNLIMITED)
            broadcast(
                EventType.MODULE_SUBSCRIPTION_CHANGED,
                EventPayload.ModuleSubscriptionChanged(
                    tenantId = req.tenantId,
                    subscriptionId = req.subscriptionId,
                    moduleId = moduleId,
                    status = req.status.name,
                    sourceType = "SUBSCRIPTION",
                ),
            )
        }
        return commercialRepo.subscriptionForTenant(req.tenantId, req.subscriptionId)!!
    }

    // ── Checkout ───────────────────────────────────────────────────────────

    /**
     * Attempts a checkout session through the billing provider. Free offers
     * never check out.
     */
    fun attemptCheckout(tenantId: String, offerId: String): CheckoutResultDto {
        // Problems come back as unsuccessful results rather than exceptions; only existing,
        // non-free offers reach the billing provider.
        if (tenantId.isBlank()) return CheckoutResultDto(false, errorMessage = "tenantId is blank")
        val offer = commercialRepo.offerById(offerId)
            ?: return CheckoutResultDto(false, errorMessage = "offer not found")
        if (offer.offerType == OfferTypeDto.FREE) {
            return CheckoutResultDto(false, errorMessage = "free offers do not require checkout")
        }
        return billingProvider.startCheckout(offer)
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun reconcileGate1(
        tenantId: String,
        moduleId: String,
        mode: EntitlementModeDto,
        metric: BillingMetricDto,
    ): EffectiveEntitlementDto {
        // A single clock reading serves both the evaluation and the filter below, so the projected
        // status and expiry describe the same instant.
        val evaluatedAt = now()
        val effective = effectiveEntitlementAt(tenantId, moduleId, evaluatedAt)
        // Applies the same live-source rule as effectiveEntitlementAt to collect the sources
        // active at that instant.
        val activeNowSources = effective.contributingSources.filter {
            it.status == EntitlementStatusDto.ACTIVE &&
                (it.expiresAt?.let { exp -> exp > evaluatedAt } ?: true)
        }
        val expiryAnchors = activeNowSources.mapNotNull { it.expiresAt }
        // An expiry is projected only when every active source has one.
        val projectedExpiry = if (expiryAnchors.size == activeNowSources.size) {
            // Example: active sources expiring at T1 and T2 project max(T1, T2). If any active
            // source has no expiry, nothing is projected. With no active sources both lists are
            // empty, their sizes match, and maxOrNull gives null.
            expiryAnchors.maxOrNull()
        } else {
            null
        }
        // The id depends only on tenant and module, so every reconcile upserts the same projected
        // record.
        val entitlementId = stableId("ent", "$tenantId/$moduleId")
        // validFrom is set to the evaluation time on each reconcile.
        moduleRepo.upsertEntitlementFromSource(
            id = entitlementId,
            tenantId = tenantId,
            moduleId = moduleId,
            mode = mode,
            status = effective.status,
            limits = null,
            validFrom = evaluatedAt,
            validUntil = projectedExpiry,
        )
        return effective
    }

    // Tries the offer pin, then the bundle, then the plan. The first non-null pin decides even if
    // its lookup fails; in that case null is returned without trying the others.
    private fun subModuleId(sub: TenantSubscriptionDto): String? {
        sub.offerId?.let { return commercialRepo.offerById(it)?.moduleId }
        sub.bundleId?.let { return commercialRepo.bundleById(it)?.memberModuleIds?.firstOrNull() }
        sub.planId?.let { return commercialRepo.planById(it)?.moduleInclusions?.firstOrNull()?.moduleId }
        return null
    }

    private fun resolveProvisionModuleId(req: ProvisionSubscriptionRequest): String? {
        // Resolve from the pinned offer, bundle or plan; fall back to the
        // request's moduleId only when none of them is set.
        req.offerId?.let { return commercialRepo.offerById(it)?.moduleId }
        // A bundle resolves to its first member module and a plan to its first inclusion, the same
        // rule subModuleId uses.
        req.bundleId?.let { return commercialRepo.bundleById(it)?.memberModuleIds?.firstOrNull() }
        req.planId?.let { return commercialRepo.planById(it)?.moduleInclusions?.firstOrNull()?.moduleId }
        return req.moduleId
    }

    // Maps every source type to a projection mode. Several paid kinds share PAID_ADDON, and the
    // when has no else branch.
    private fun mapMode(kind: EntitlementSourceTypeDto): EntitlementModeDto = when (kind) {
        EntitlementSourceTypeDto.FREE -> EntitlementModeDto.FREE
        EntitlementSourceTypeDto.TRIAL -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.SUBSCRIPTION -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.BUNDLE -> EntitlementModeDto.BUNDLE
        EntitlementSourceTypeDto.PLAN -> EntitlementModeDto.INCLUDED_IN_PLAN
        EntitlementSourceTypeDto.ENTERPRISE -> EntitlementModeDto.ENTERPRISE
        EntitlementSourceTypeDto.MANUAL_GRANT -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.PROMOTION -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.EXTERNAL_BILLING -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.DEV_PROVISIONING -> EntitlementModeDto.PAID_ADDON
        EntitlementSourceTypeDto.LICENSE -> EntitlementModeDto.PAID_ADDON
    }

    // The audit id is a full random UUID and the actor is always commercial.
    private fun commercialAudit(tenantId: String, moduleId: String, action: String, summary: String) {
        moduleRepo.recordAudit(
            id = UUID.randomUUID().toString(),
            tenantId = tenantId,
            moduleId = moduleId,
            action = action,
            actor = "commercial",
            summary = summary,
        )
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // The timestamp comes from the system clock, not the injected now, so a fixed now does not
        // change event times.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    // Denials built here carry no contributing sources and report EXPIRED.
    private fun denied(tenantId: String, moduleId: String, reason: String): EffectiveEntitlementDto =
        EffectiveEntitlementDto(
            tenantId = tenantId,
            moduleId = moduleId,
            granted = false,
            status = EntitlementStatusDto.EXPIRED,
            denialReason = reason,
        )

    /**
     * Deterministic short id from a free-form key. Stable across calls with
     * the same key — same input → same id.
     */
    private fun stableId(prefix: String, basis: String): String {
        // Keeps the first 16 hex characters (8 bytes) of the SHA-256 of the basis in UTF-8.
        // Example: stableId("plan", key) returns plan- followed by the same 16 characters every
        // time for that key.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(basis.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return "$prefix-$digest"
    }
}
