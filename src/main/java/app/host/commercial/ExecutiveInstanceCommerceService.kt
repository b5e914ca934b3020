/*
 * Runs the commercial lifecycle of an executive offering as a chain of tenant-scoped steps over
 * CommercialRepository. A subscription is created pending and later marked verified, and an
 * entitlement is issued with a validity window. An instance is provisioned only against an ACTIVE,
 * in-window entitlement for the same executive, and a certificate is signed for that instance only
 * while its entitlement still passes that same check. Mandates and autonomy grants attach to an
 * already stored instance, so provisionInstance must run before defineMandate, grantAutonomy or
 * issueCertificate. Each mutation is followed by an audit row written through the same repository,
 * and the validation checks throw before any write.
 */
package app.host.commercial

import app.host.persistence.CommercialRepository
import app.shared.domain.AutonomyLevel
import app.shared.domain.AutonomyProfile
import app.shared.domain.CalderCommercialProhibitions
import app.shared.domain.CertificateStatus
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.CustomerMandate
import app.shared.domain.EntitlementStatus
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.InstanceLifecycleState
import app.shared.domain.MandateDecision
import app.shared.domain.PaymentEvidence
import app.shared.domain.SubscriptionRecord
import app.shared.domain.SubscriptionStatus
import app.shared.domain.TenantContext

import java.security.MessageDigest
import java.util.UUID

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The commercial lifecycle as small governed operations over
 * [CommercialRepository]: subscriptions (payment verification only on
 * evidence accepted by [CommercialEnvironmentPolicy]), entitlements carrying
 * the commercial expiry domain, customer mandates refusing anything not
 * granted, customer-owned autonomy grants, and instance provisioning that
 * refuses an entitlement that is not ACTIVE.
 *
 * Every state-changing operation is tenant-scoped and audited. No method here
 * executes a customer business action.
 */
class ExecutiveInstanceCommerceService(
    private val repo: CommercialRepository,
    private val certificateAuthority: CertificateAuthority,
) {

    // ---- subscriptions ---------------------------------------------------

    fun createSubscription(ctx: TenantContext, executiveId: String, plan: String,
                           traceId: String = newId()): SubscriptionRecord {
        // A blank plan is refused before a timestamp is taken or anything is stored.
        require(plan.isNotBlank()) { "subscription plan is required" }
        val now = Clock.System.now()
        // Every subscription starts PAYMENT_PENDING with createdAt equal to updatedAt; in this
        // class only recordPaymentVerification moves it on.
        val sub = SubscriptionRecord(newId(), ctx.tenantId, executiveId, plan,
            SubscriptionStatus.PAYMENT_PENDING, createdAt = now, updatedAt = now, traceId = traceId)
        repo.insertSubscription(sub)
        // The plan is passed through esc before being embedded in the hand-built JSON payload.
        audit(ctx.tenantId, "subscription", sub.subscriptionId, "SUBSCRIPTION_CREATED",
            """{"plan":"${esc(plan)}"}""")
        return sub
    }

    /**
     * Records payment verification only on evidence the environment policy
     * accepts.
     */
    fun recordPaymentVerification(ctx: TenantContext, subscriptionId: String,
                                  evidence: PaymentEvidence,
                                  traceId: String = newId()): SubscriptionRecord {
        // The subscription is looked up within the caller's tenant first, so an unknown or foreign
        // id fails with UnknownCommercialRecord before the evidence is examined.
        val sub = repo.loadSubscription(ctx.tenantId, subscriptionId)
            ?: throw UnknownCommercialRecord("subscription", subscriptionId)
        // Throws unless the evidence is accepted in this environment.
        CommercialEnvironmentPolicy.requireVerifiablePaymentEvidence(ctx, evidence)
        // Reached only after the policy check returns; the evidence is stored on the record
        // together with the new status and a fresh updatedAt, whatever status the subscription had
        // before.
        val updated = sub.copy(status = SubscriptionStatus.PAYMENT_VERIFIED,
            paymentEvidence = evidence, updatedAt = Clock.System.now())
        repo.updateSubscription(updated)
        // The audit records the evidence kind by enum name and the escaped verification authority.
        audit(ctx.tenantId, "subscription", subscriptionId, "PAYMENT_VERIFIED",
            """{"kind":"${evidence.kind.name}","authority":"${esc(evidence.verificationAuthority)}"}""")
        return updated
    }

    // ---- entitlements (the expiry domain) --------------------------------

    fun issueEntitlement(ctx: TenantContext, executiveId: String,
                         customerPlan: String, validityDays: Int = 30,
                         skillSet: List<String> = emptyList(),
                         actionClasses: List<String> = emptyList(),
                         usageLimits: Map<String, Long> = emptyMap(),
                         traceId: String = newId()): ExecutiveEntitlement {
        // Zero days would make validUntil equal validFrom, and requireActiveEntitlement could
        // never accept such a window.
        require(validityDays > 0) { "entitlement validity must be positive" }
        val now = Clock.System.now()
        // Only the most recent subscription for this executive in the tenant is consulted, and
        // only to copy its status into cycleStatus; with no subscription the value is
        // PAYMENT_PENDING.
        val sub = repo.loadLatestSubscriptionForExecutive(ctx.tenantId, executiveId)
        // The entitlement is created ACTIVE whatever cycleStatus holds. Example: issued at T with
        // the default 30 days, validUntil is T plus 30 days.
        val ent = ExecutiveEntitlement(
            entitlementId = newId(),
            tenantId = ctx.tenantId,
            executiveId = executiveId,
            environment = ctx.environment,
            validFrom = now,
            validUntil = now.plus(validityDays.toDuration(DurationUnit.DAYS)),
            cycleStatus = sub?.status ?: SubscriptionStatus.PAYMENT_PENDING,
            renewalCount = 1,
            skillSet = skillSet,
            usageLimits = usageLimits,
            actionClasses = actionClasses,
            customerPlan = customerPlan,
            status = EntitlementStatus.ACTIVE,
            createdAt = now,
            traceId = traceId,
        )
        repo.insertEntitlement(ent)
        audit(ctx.tenantId, "entitlement", ent.entitlementId, "ENTITLEMENT_ISSUED",
            """{"executive":"$executiveId","plan":"${esc(customerPlan)}"}""")
        return ent
    }

    /**
     * Suspension and revocation share one path that differs only in target status and audit event
     * name.
     */
    fun suspendEntitlement(ctx: TenantContext, entitlementId: String, reason: String) =
        transitionEntitlement(ctx, entitlementId, EntitlementStatus.SUSPENDED, reason, "ENTITLEMENT_SUSPENDED")

    fun revokeEntitlement(ctx: TenantContext, entitlementId: String, reason: String) =
        transitionEntitlement(ctx, entitlementId, EntitlementStatus.REVOKED, reason, "ENTITLEMENT_REVOKED")

    private fun transitionEntitlement(ctx: TenantContext, entitlementId: String,
                                      to: EntitlementStatus, reason: String,
                                      event: String): ExecutiveEntitlement {
        // The reason is mandatory because it is both stored on the entitlement and written to the
        // audit payload.
        require(reason.isNotBlank()) { "entitlement $event requires a reason" }
        val current = repo.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw UnknownCommercialRecord("entitlement", entitlementId)
        // The reason lands in the field matching the target status, suspendedReason for SUSPENDED
        // and revokedReason for REVOKED; the transition is applied from whatever status the
        // entitlement currently has.
        val updated = when (to) {
            EntitlementStatus.SUSPENDED ->
                current.copy(status = to, suspendedReason = reason)
            EntitlementStatus.REVOKED ->
                current.copy(status = to, revokedReason = reason)
            else -> current.copy(status = to)
        }
        repo.updateEntitlement(updated)
        audit(ctx.tenantId, "entitlement", entitlementId, event, """{"reason":"${esc(reason)}"}""")
        return updated
    }

    /**
     * Authoritative entitlement check for a governed run: the entitlement
     * must be ACTIVE, inside its validity window, and belong to the tenant.
     * Anything else is an [EntitlementException].
     */
    fun requireActiveEntitlement(ctx: TenantContext, entitlementId: String,
                                 at: Instant = Clock.System.now()): ExecutiveEntitlement {
        // Loading by tenant id means an entitlement of another tenant is reported as absent, which
        // is how tenant ownership is enforced here.
        val ent = repo.loadEntitlement(ctx.tenantId, entitlementId)
            ?: throw EntitlementException("no entitlement $entitlementId in tenant scope")
        // Status is checked before dates, so a SUSPENDED entitlement reports its status even when
        // it has also lapsed.
        if (ent.status != EntitlementStatus.ACTIVE)
            throw EntitlementException("entitlement $entitlementId is ${ent.status}")
        // The window is half-open: validFrom itself passes and validUntil itself fails. With
        // validFrom at 10:00 on day 0 and 30 days of validity, 09:59 on day 30 passes and 10:00 on
        // day 30 is refused.
        if (at < ent.validFrom || at >= ent.validUntil)
            throw EntitlementException("entitlement $entitlementId is outside its validity window")
        return ent
    }

    // ---- customer mandates (initial mandates are L1/L2) ------------------

    fun defineMandate(
        ctx: TenantContext,
        executiveInstanceId: String,
        canRead: List<String>,
        canAnalyse: List<String> = emptyList(),
        canRecommend: List<String> = emptyList(),
        canPrepare: List<String> = emptyList(),
        canRequestApproval: List<String> = emptyList(),
        canWriteColterRecords: List<String> = emptyList(),
        canExecute: List<String> = emptyList(),
        approvalRequired: List<String> = emptyList(),
        additionalProhibited: List<String> = emptyList(),
        budgetLimit: String? = null,
        valueLimit: String? = null,
        dataScope: List<String> = emptyList(),
        integrationScope: List<String> = emptyList(),
        escalationPath: String = "customer-approver",
        reviewDate: Instant? = null,
        expiryDate: Instant? = null,
        version: Int = 1,
        traceId: String = newId(),
    ): CustomerMandate {
        // If the instance exists, require checks its tenant and let returns Unit, so the elvis
        // fires only when the lookup returned null; a tenant mismatch therefore throws
        // IllegalArgumentException rather than UnknownCommercialRecord.
        repo.loadInstance(ctx.tenantId, executiveInstanceId)
            ?.let { require(it.tenantId == ctx.tenantId) { "instance tenant mismatch" } }
            ?: throw UnknownCommercialRecord("executive instance", executiveInstanceId)
        // Initial CALDER customer mandates are L1/L2: their canExecute scope
        // MUST be empty.
        require(canExecute.isEmpty()) {
            "initial CALDER customer mandates are L1/L2: canExecute must be empty"
        }
        // checkMandate never reads escalationPath, but a mandate cannot be stored without one.
        require(escalationPath.isNotBlank()) { "mandate requires an escalation path" }
        // The stored prohibitions are the defaults plus the caller's additions, and approvedAt
        // starts null, so defining a mandate does not approve it.
        val mandate = CustomerMandate(
            mandateId = newId(),
            tenantId = ctx.tenantId,
            executiveInstanceId = executiveInstanceId,
            canRead = canRead,
            canAnalyse = canAnalyse,
            canRecommend = canRecommend,
            canPrepare = canPrepare,
            canRequestApproval = canRequestApproval,
            canWriteColterRecords = canWriteColterRecords,
            canExecute = canExecute,
            approvalRequired = approvalRequired,
            prohibited = (CalderCommercialProhibitions.DEFAULT_PROHIBITED + additionalProhibited).toList(),
            budgetLimit = budgetLimit,
            valueLimit = valueLimit,
            dataScope = dataScope,
            integrationScope = integrationScope,
            approvedAt = null,
            expiryDate = expiryDate,
            escalationPath = escalationPath,
            reviewDate = reviewDate,
            version = version,
            traceId = traceId,
        )
        repo.insertMandate(mandate)
        // The audit payload carries only the count of combined prohibitions, not their names.
        audit(ctx.tenantId, "mandate", mandate.mandateId, "MANDATE_DEFINED",
            """{"instance":"$executiveInstanceId","prohibited":${mandate.prohibited.size}}""")
        return mandate
    }

    /**
     * "May X do Y?" — every action must be granted; the default prohibitions
     * win over any grant. Expired mandates refuse.
     */
    fun checkMandate(ctx: TenantContext, mandateId: String, action: String,
                     scope: String, at: Instant = Clock.System.now()): MandateDecision {
        // Lookup is tenant-scoped; an unknown mandate throws rather than yielding a decision.
        val mandate = repo.loadMandate(ctx.tenantId, mandateId)
            ?: throw UnknownCommercialRecord("mandate", mandateId)
        val expiry = mandate.expiryDate
        // Expiry is inclusive: at exactly expiryDate every action is PROHIBITED, while a null
        // expiryDate never expires.
        if (expiry != null && at >= expiry)
            return MandateDecision.PROHIBITED
        // A grant list matches when it holds the exact scope string or the wildcard "*"; an empty
        // list matches nothing.
        val inScope = { list: List<String> -> list.any { it == scope || it == "*" } }
        // Branch order sets precedence: prohibitions, then approval requirements, then grants.
        // Example: with canRead = ["*"] and "read" in approvalRequired, checking read on any scope
        // yields APPROVAL_REQUIRED, not PERMITTED.
        return when {
            // The defaults are checked directly as well as through mandate.prohibited, so they win
            // even if a stored mandate's own list lacks them.
            action in CalderCommercialProhibitions.DEFAULT_PROHIBITED -> MandateDecision.PROHIBITED
            action in mandate.prohibited -> MandateDecision.PROHIBITED
            action in mandate.approvalRequired -> MandateDecision.APPROVAL_REQUIRED
            action == "read" && inScope(mandate.canRead) -> MandateDecision.PERMITTED
            action == "analyse" && inScope(mandate.canAnalyse) -> MandateDecision.PERMITTED
            action == "recommend" && inScope(mandate.canRecommend) -> MandateDecision.PERMITTED
            action == "prepare" && inScope(mandate.canPrepare) -> MandateDecision.PERMITTED
            action == "request-approval" && inScope(mandate.canRequestApproval) -> MandateDecision.PERMITTED
            action == "write-colter-records" && inScope(mandate.canWriteColterRecords) -> MandateDecision.PERMITTED
            // canExecute is never consulted: execute is PROHIBITED unless an earlier branch
            // returned. A listed action whose scope does not match, or any other action name,
            // falls through to OUT_OF_SCOPE.
            action == "execute" -> MandateDecision.PROHIBITED
            else -> MandateDecision.OUT_OF_SCOPE
        }
    }

    // ---- customer-owned autonomy -----------------------------------------

    fun grantAutonomy(ctx: TenantContext, executiveInstanceId: String,
                      level: AutonomyLevel, grantedBy: String,
                      traceId: String = newId()): AutonomyProfile {
        // A blank grantor is refused before the instance lookup.
        require(grantedBy.isNotBlank()) { "autonomy must be granted by an identified authority" }
        // Only the instance's existence within the tenant is checked; no other property of it is
        // examined.
        repo.loadInstance(ctx.tenantId, executiveInstanceId)
            ?: throw UnknownCommercialRecord("executive instance", executiveInstanceId)
        // Each call inserts a new profile with a fresh id rather than updating an earlier grant
        // for the same instance.
        val profile = AutonomyProfile(newId(), ctx.tenantId, executiveInstanceId, level,
            grantedBy, Clock.System.now(), 1, traceId)
        repo.insertAutonomyProfile(profile)
        audit(ctx.tenantId, "autonomy", profile.autonomyProfileId, "AUTONOMY_GRANTED",
            """{"level":"${level.name}","by":"${esc(grantedBy)}"}""")
        return profile
    }

    /**
     * Only an explicit L2 grant permits preparation with approval.
     */
    fun permitsPrepareWithApproval(level: AutonomyLevel): Boolean =
        level == AutonomyLevel.L2_PREPARE_WITH_APPROVAL

    // ---- instance provisioning (needs a core + an ACTIVE entitlement) ----

    fun provisionInstance(
        ctx: TenantContext,
        executiveCoreId: String,
        executiveCoreVersion: Int,
        entitlementId: String,
        subscriptionId: String? = null,
        allowedSkills: List<String> = emptyList(),
        dataScopes: List<String> = emptyList(),
        integrationScopes: List<String> = emptyList(),
        companyRealityRef: String? = null,
        traceId: String = newId(),
    ): CustomerExecutiveInstance {
        // The entitlement must pass the full active check at the current time before anything else
        // is examined.
        val ent = requireActiveEntitlement(ctx, entitlementId)
        // An entitlement for one executive core cannot be used for another: the core id passed in
        // must equal the entitlement's executiveId.
        require(ent.executiveId == executiveCoreId) {
            "entitlement ${ent.entitlementId} covers ${ent.executiveId}, not $executiveCoreId"
        }
        // The customer id comes from the tenant context, not from the entitlement or subscription,
        // and the instance starts in PROVISIONED.
        val instance = CustomerExecutiveInstance(
            instanceId = newId(),
            customerId = ctx.customerId,
            tenantId = ctx.tenantId,
            executiveCoreId = executiveCoreId,
            executiveCoreVersion = executiveCoreVersion,
            entitlementId = entitlementId,
            subscriptionId = subscriptionId,
            allowedSkills = allowedSkills,
            dataScopes = dataScopes,
            integrationScopes = integrationScopes,
            companyRealityRef = companyRealityRef,
            status = InstanceLifecycleState.PROVISIONED,
            createdAt = Clock.System.now(),
            traceId = traceId,
        )
        repo.insertInstance(instance)
        // The audit records the core as id@version.
        audit(ctx.tenantId, "instance", instance.instanceId, "EXECUTIVE_INSTANCE_PROVISIONED",
            """{"core":"${executiveCoreId}@$executiveCoreVersion"}""")
        return instance
    }

    // ---- certificates (signed with the instance + entitlement) -----------

    fun issueCertificate(
        ctx: TenantContext,
        instanceId: String,
        canonicalRole: String,
        manifestHash: String,
        skillSetHash: String,
        authorityHash: String,
        mandateHash: String,
        validityDays: Int = 90,
        traceId: String = newId(),
    ): ExecutiveCertificate {
        // The instance must exist in the tenant and carry an entitlement id; a null entitlement id
        // refuses the certificate outright.
        val instance = repo.loadInstance(ctx.tenantId, instanceId)
            ?: throw UnknownCommercialRecord("executive instance", instanceId)
        val entitlementId = instance.entitlementId
            ?: throw EntitlementException("instance $instanceId has no entitlement; certificate refused")
        // The entitlement is rechecked at issue time, so a suspended, revoked or lapsed
        // entitlement blocks new certificates for an instance provisioned earlier.
        requireActiveEntitlement(ctx, entitlementId)
        val now = Clock.System.now()
        // Certificate expiry comes from its own validityDays, not from the entitlement: with the
        // defaults, a certificate issued on day 5 of a 30-day entitlement expires on day 95.
        val unsigned = ExecutiveCertificate(
            certificateId = newId(),
            executiveId = instance.executiveCoreId,
            canonicalRole = canonicalRole,
            executiveCoreVersion = instance.executiveCoreVersion,
            instanceId = instance.instanceId,
            tenantId = ctx.tenantId,
            environment = ctx.environment,
            manifestHash = manifestHash,
            skillSetHash = skillSetHash,
            authorityHash = authorityHash,
            mandateHash = mandateHash,
            entitlementId = entitlementId,
            issuedAt = now,
            expiresAt = now.plus(validityDays.toDuration(DurationUnit.DAYS)),
            issuingAuthority = "colter",
            contentHash = "",
            status = CertificateStatus.ACTIVE,
        )
        // Only the value returned by sign is stored and returned; the unsigned object goes no
        // further.
        val signed = certificateAuthority.sign(unsigned)
        repo.insertCertificate(signed)
        // The instance is pointed at the certificate after the certificate row is inserted, and a
        // later issue replaces this reference.
        repo.updateInstance(instance.copy(certificateId = signed.certificateId))
        audit(ctx.tenantId, "certificate", signed.certificateId, "CERTIFICATE_ISSUED",
            """{"instance":"$instanceId"}""")
        return signed
    }

    fun revokeCertificate(ctx: TenantContext, certificateId: String, reason: String) {
        require(reason.isNotBlank()) { "certificate revocation requires a reason" }
        // An unknown id throws UnknownCommercialRecord before the status update is attempted.
        repo.loadCertificate(ctx.tenantId, certificateId)
            ?: throw UnknownCommercialRecord("certificate", certificateId)
        // Only the status changes; the reason is kept in the audit payload alone.
        repo.updateCertificateStatus(ctx.tenantId, certificateId, CertificateStatus.REVOKED)
        audit(ctx.tenantId, "certificate", certificateId, "CERTIFICATE_REVOKED",
            """{"reason":"${esc(reason)}"}""")
    }

    /**
     * Returns null when the instance is absent from the caller's tenant, so callers must handle
     * that case.
     */
    fun loadInstance(ctx: TenantContext, instanceId: String): CustomerExecutiveInstance? =
        repo.loadInstance(ctx.tenantId, instanceId)

    /**
     * Reorders arguments into the repository's order: tenant, event type, aggregate type,
     * aggregate id, payload.
     */
    private fun audit(tenantId: String, aggregateType: String, aggregateId: String,
                      eventType: String, payload: String) =
        repo.insertCommercialAudit(tenantId, eventType, aggregateType, aggregateId, payload)

    /** SHA-256 of the input as lowercase hex. */
    fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * A random version-4 UUID in its 36-character text form, used for record ids and default trace
     * ids.
     */
    private fun newId() = UUID.randomUUID().toString()
    /**
     * Backslashes are doubled before quotes are escaped; in the reverse order the backslash added
     * before each quote would itself be doubled. Example: a quote becomes backslash-quote, and one
     * backslash becomes two.
     */
    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
}
