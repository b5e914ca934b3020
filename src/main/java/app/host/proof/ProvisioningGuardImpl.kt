/*
 * Decides whether an executive may move to a target provisioning state by reading the tenant's
 * commercial records through the context's repository. A non-null string names the refusal. Each
 * state is checked only against stored data, with no memory of earlier checks. Any state not
 * listed is allowed.
 */
package app.host.proof

import app.host.commercial.ProvisioningGuard
import app.shared.domain.CertificateStatus
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.EntitlementStatus
import app.shared.domain.SubscriptionStatus
import app.shared.domain.TenantContext

/** Provisioning guard: returns the reason a transition is refused, or null when it is allowed.
 * Payment is accepted only when the controlled payment evidence is accepted for the environment. */
internal class ProvisioningGuardImpl(private val c: RuntimeProofMain.Ctx) : ProvisioningGuard {
    override fun check(
        ctx: TenantContext,
        executiveId: String,
        to: CommercialProvisioningState,
    ): String? = when (to) {
        CommercialProvisioningState.PAYMENT_VERIFIED -> {
            // Only the latest subscription counts: if it is not PAYMENT_VERIFIED, its evidence is
            // dropped, so an older verified subscription cannot satisfy this step.
            val ev = c.commercialRepo.loadLatestSubscriptionForExecutive(ctx.tenantId, executiveId)
                ?.takeIf { it.status == SubscriptionStatus.PAYMENT_VERIFIED }?.paymentEvidence
            if (ev == null) "no verified payment evidence"
            else if (!RuntimeProofMain.controlledPaymentAccepted(ctx.environment, ev)) {
                "controlled payment evidence not accepted outside RUNTIME_PROOF"
            } else null
        }
        CommercialProvisioningState.ENTITLEMENT_ISSUED ->
            if (c.commercialRepo.loadEntitlements(ctx.tenantId).any {
                    it.executiveId == executiveId && it.status == EntitlementStatus.ACTIVE
                }
            ) null else "no ACTIVE entitlement for $executiveId"
        CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED ->
            if (c.commercialRepo.loadInstances(ctx.tenantId).any { it.executiveCoreId == executiveId }) null
            else "no provisioned instance"
        CommercialProvisioningState.MANDATE_DEFINED -> {
            // Takes the first instance found for the executive, so later instances for the same
            // executive are never inspected here.
            val inst = c.commercialRepo.loadInstances(ctx.tenantId).firstOrNull {
                it.executiveCoreId == executiveId
            }
            val mandateId = inst?.mandateId
            // Needs both a mandate id on the instance and a stored mandate with that id, so an id
            // pointing at no record is refused.
            if (mandateId != null &&
                c.commercialRepo.loadMandate(ctx.tenantId, mandateId) != null
            ) null else "no mandate"
        }
        CommercialProvisioningState.AUTONOMY_DEFINED -> {
            val inst = c.commercialRepo.loadInstances(ctx.tenantId).firstOrNull {
                it.executiveCoreId == executiveId
            }
            if (inst?.autonomyProfileId != null) null else "no autonomy profile"
        }
        CommercialProvisioningState.ACTIVATED -> {
            val inst = c.commercialRepo.loadInstances(ctx.tenantId).firstOrNull {
                it.executiveCoreId == executiveId
            }
            val cert = inst?.certificateId?.let { c.commercialRepo.loadCertificate(ctx.tenantId, it) }
            // A missing instance, a missing certificate id and a certificate that fails to load
            // all give the same "no certificate" reason.
            if (cert == null) "no certificate"
            else if (cert.status != CertificateStatus.ACTIVE) "certificate not ACTIVE" else null
        }
        else -> null
    }
}
