/*
 * Manages customers, their tenants, per-executive provisioning milestone histories and
 * design-partner profiles on top of CommercialRepository. Each create or state change is written
 * to the repository first, and an audit row is then appended through the same repository.
 * Tenant-scoped operations take a TenantContext that tenantContext builds from a stored tenant, so
 * callers resolve scope before calling advanceProvisioning or the design-partner methods.
 * Provisioning state is never stored on its own: it is the toState of the last record in the
 * history for a tenant and executive, and each successful advance appends one record.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.CommercialProvisioningTransitions
import app.shared.domain.Customer
import app.shared.domain.CustomerStatus
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.Tenant
import app.shared.domain.TenantContext
import app.shared.domain.TenantStatus

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Customers, tenants, and the milestone-ordered provisioning ladder.
 * A [TenantContext] derived at the boundary scopes the domain operations;
 * an unknown or offboarded tenant fails fast ([TenantScopeException]).
 */
class CommercialCustomerService(private val repo: CommercialRepository) {

    // ----- Customers ------------------------------------------------------

    fun createCustomer(legalName: String, segment: String? = null, traceId: String = newId()): Customer {
        // require throws IllegalArgumentException for an empty or whitespace-only name before
        // anything is written, so a rejected name leaves no customer row and no audit row.
        require(legalName.isNotBlank()) { "customer legalName is required" }
        // One timestamp feeds both createdAt and updatedAt, so a new customer shows equal values.
        val now = Clock.System.now()
        val customer = Customer(
            customerId = newId(), legalName = legalName, segment = segment,
            status = CustomerStatus.PROSPECT, createdAt = now, updatedAt = now, traceId = traceId,
        )
        // The audit row's tenantId slot carries the customerId, because no tenant exists yet for a
        // new customer.
        repo.insertCustomer(customer)
        // legalName passes through esc so quotes cannot break the hand-built JSON; for example,
        // Acme "West" is stored as Acme \"West\".
        audit(customer.customerId, "customer", customer.customerId, "CUSTOMER_CREATED",
            """{"legalName":"${esc(legalName)}"}""")
        return customer
    }

    // ----- Tenants --------------------------------------------------------

    /** Creates a tenant under an existing customer; a tenant cannot be orphaned. */
    fun createTenant(customerId: String, environment: String, traceId: String = newId()): Tenant {
        // The customer check runs before the environment check, so an unknown customer raises
        // UnknownCustomerException even when the environment is blank.
        if (repo.loadCustomer(customerId) == null) throw UnknownCustomerException(customerId)
        require(environment.isNotBlank()) { "environment is required" }
        // New tenants start in PROVISIONING; no method in this class changes a tenant's status
        // afterwards.
        val tenant = Tenant(
            tenantId = newId(), customerId = customerId, environment = environment,
            status = TenantStatus.PROVISIONING, createdAt = Clock.System.now(), traceId = traceId,
        )
        repo.insertTenant(tenant)
        audit(tenant.tenantId, "tenant", tenant.tenantId, "TENANT_CREATED",
            """{"customerId":"$customerId"}""")
        return tenant
    }

    /**
     * Derives a [TenantContext] at the boundary. An unknown or offboarded
     * tenant is refused.
     */
    fun tenantContext(tenantId: String): TenantContext {
        val tenant = repo.loadTenant(tenantId)
            ?: throw TenantScopeException("unknown tenant: $tenantId")
        // Only OFFBOARDED is refused; a tenant still in PROVISIONING yields a usable context.
        if (tenant.status == TenantStatus.OFFBOARDED) {
            throw TenantScopeException("tenant ${tenant.tenantId} is OFFBOARDED; scope denied")
        }
        return TenantContext(tenant.tenantId, tenant.customerId, tenant.environment)
    }

    // ----- Provisioning ladders -------------------------------------------

    /**
     * Records a milestone transition, enforcing the state machine and the
     * attached [guard]. Illegal paths and failed guards record nothing and
     * name the reason; illegal transitions from an existing state, guard
     * denials and successful advances are audited.
     */
    fun advanceProvisioning(
        ctx: TenantContext,
        executiveId: String,
        toState: CommercialProvisioningState,
        reason: String,
        actor: String,
        evidenceRef: String? = null,
        guard: ProvisioningGuard = ProvisioningGuard.NONE,
        traceId: String = newId(),
    ): ProvisioningTransitionRecord {
        // The actor check runs before any repository read, so a blank actor fails without touching
        // history or audit.
        require(actor.isNotBlank()) { "provisioning transitions require an identified actor" }
        val history = repo.loadProvisioningHistory(ctx.tenantId, executiveId)
        // from is null only when the tenant and executive have no history yet.
        val from = history.lastOrNull()?.toState
        // On an empty history, any target other than CUSTOMER_CREATED throws without an audit row,
        // unlike illegal moves from an existing state.
        if (from == null) {
            if (toState != CommercialProvisioningState.CUSTOMER_CREATED) {
                throw IllegalProvisioningTransition(
                    "first transition must be CUSTOMER_CREATED, got $toState")
            }
        } else if (!CommercialProvisioningTransitions.isLegal(from, toState)) {
            // The denial is audited before the throw, so the attempt is persisted even though no
            // transition record is written.
            audit(ctx.tenantId, "provisioning", executiveId, "PROVISIONING_DENIED",
                """{"from":"$from","to":"$toState"}""")
            throw IllegalProvisioningTransition("illegal transition $from -> $toState")
        }
        // check returns null to allow the move, and any non-null string is the denial reason; the
        // guard runs only once the state machine has accepted the move.
        guard.check(ctx, executiveId, toState)?.let { denied ->
            audit(ctx.tenantId, "provisioning", executiveId, "PROVISIONING_GUARD_DENIED",
                """{"to":"$toState","reason":"${esc(denied)}"}""")
            throw ProvisioningGuardException("transition to $toState denied: $denied")
        }
        // fromState stays null on the first record, which marks the start of the ladder.
        val record = ProvisioningTransitionRecord(
            transitionId = newId(), tenantId = ctx.tenantId, executiveId = executiveId,
            fromState = from, toState = toState, reason = reason, evidenceRef = evidenceRef,
            actor = actor, occurredAt = Clock.System.now(), traceId = traceId,
        )
        repo.insertProvisioningTransition(record)
        // A null from is rendered as "NONE" so the audit payload always holds a string.
        audit(ctx.tenantId, "provisioning", executiveId, "PROVISIONING_ADVANCED",
            """{"from":"${from ?: "NONE"}","to":"$toState"}""")
        return record
    }

    /** The ladder's current state — the latest milestone, or null before any. */
    fun currentProvisioningState(tenantId: String, executiveId: String): CommercialProvisioningState? =
        tenantContext(tenantId).let { ctx ->
            repo.loadProvisioningHistory(ctx.tenantId, executiveId).lastOrNull()?.toState
        }

    // ----- Design-partner profile -----------------------------------------

    /**
     * Activates design-partner status: captures the baseline and objectives
     * and flips the customer to DESIGN_PARTNER.
     */
    fun activateDesignPartner(
        ctx: TenantContext,
        baselineProcess: String,
        baselineCost: String,
        baselineHumanTime: String,
        currentTools: List<String>,
        customerObjectives: List<String>,
        traceId: String = newId(),
    ): DesignPartnerProfile {
        // The customer is resolved from ctx.customerId; if it is missing, the method throws before
        // any profile is inserted.
        val customer = repo.loadCustomer(ctx.customerId)
            ?: throw UnknownCustomerException(ctx.customerId)
        val profile = DesignPartnerProfile(
            profileId = newId(), tenantId = ctx.tenantId, baselineProcess = baselineProcess,
            baselineCost = baselineCost, baselineHumanTime = baselineHumanTime,
            currentTools = currentTools, customerObjectives = customerObjectives,
            createdAt = Clock.System.now(), traceId = traceId,
        )
        // A new profile is inserted on every call, so repeated activation adds further profiles
        // rather than replacing one.
        repo.insertDesignPartnerProfile(profile)
        // The status update is skipped when the customer is already DESIGN_PARTNER, so a repeat
        // activation only adds a profile and an audit row.
        if (customer.status != CustomerStatus.DESIGN_PARTNER) {
            repo.updateCustomerStatus(customer.customerId, CustomerStatus.DESIGN_PARTNER)
        }
        // Only the objective count goes into the payload; for example, three objectives give
        // {"objectives":3}.
        audit(ctx.tenantId, "design-partner", profile.profileId, "DESIGN_PARTNER_ACTIVATED",
            """{"objectives":${customerObjectives.size}}""")
        return profile
    }

    /**
     * Returns whatever the repository holds for the tenant, or null when no profile exists.
     */
    fun designPartnerProfile(ctx: TenantContext): DesignPartnerProfile? =
        repo.loadDesignPartnerProfile(ctx.tenantId)

    /**
     * Presence of a profile alone decides the answer; the customer's status is not consulted.
     */
    fun isDesignPartner(ctx: TenantContext): Boolean = repo.loadDesignPartnerProfile(ctx.tenantId) != null

    // ----- Plumbing --------------------------------------------------------

    private fun audit(tenantId: String, aggregateType: String, aggregateId: String, eventType: String, payload: String) =
        repo.insertCommercialAudit(tenantId, eventType, aggregateType, aggregateId, payload)

    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * Backslashes are escaped before quotes; reversing the order would double the backslash added
     * in front of each quote.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
