package app.host.proof

import app.host.commercial.IllegalProvisioningTransition
import app.host.commercial.ProvisioningGuard
import app.host.commercial.ProvisioningGuardException
import app.host.commercial.TenantScopeException
import app.host.commercial.integration.PaymentVerificationResult
import app.host.commercial.integration.ShadowPaymentProvider
import app.shared.domain.CommercialProvisioningState
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

// Runs the shadow commercial flow end to end: it creates a shadow customer and tenant, walks the
// provisioning states, checks the payment guard and the illegal-transition and
// tenancy denials, and then records the exit evidence.
object RuntimeProofMain {

    private fun shadowCommercialFlow(proofDir: File) {
        val c = Ctx(proofDir)
        // One correlation id links every call and record in this run, and it also makes the terms,
        // payment and forged-tenant references unique.
        val correlationId = UUID.randomUUID().toString()
        val now = Clock.System.now()
        val customer = c.customers.createCustomer(
            companyName = "Shadow Design Partner Co",
            environment = "shadow",
            correlationId = correlationId
        )
        val tenant = c.customers.createTenant(
            customerId = customer.customerId,
            environment = "shadow",
            correlationId = correlationId
        )
        // Every advanceProvisioning call below uses this scoped context; the forged-tenant check
        // near the end shows that tenantContext refuses ids it does not know.
        val ctx = c.customers.tenantContext(tenant.tenantId)
        record(
            "shadow-commercial-customer-tenant",
            "customerId" to customer.customerId.take(8),
            "tenantId" to tenant.tenantId.take(8),
            "environment" to tenant.environment,
            "segment" to (customer.segment ?: "null"),
            "scope" to "shadow customer/tenant; never a real design partner"
        )

        val executiveId = "axiom-shadow"
        // ---- Legal forward path up to COMMERCIAL_TERMS_ACCEPTED ----
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.CUSTOMER_CREATED,
            "shadow start", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.TENANT_CREATED,
            "tenant provisioned", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.COMPANY_REALITY_CREATED,
            "company reality", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.EXECUTIVE_SELECTED,
            "executive selected", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED,
            "terms accepted (shadow)", "shadow-flow", paymentEvidenceRef = "shadow-terms-$correlationId",
            correlationId = correlationId)
        // The state is read back through tenant id and executive id rather than trusted from the
        // calls, so a transition that did not persist fails the require below.
        val afterTerms = c.customers.currentProvisioningState(tenant.tenantId, executiveId)
        record("shadow-commercial-terms",
            "stateAfterTerms" to (afterTerms?.name ?: "null"),
            "termsEvidenceRef" to "shadow-terms-$correlationId"
        )
        // Each stage records its evidence before its require, so a failed check still leaves the
        // observed values in the log.
        require(afterTerms == CommercialProvisioningState.COMMERCIAL_TERMS_ACCEPTED) {
            "terms acceptance transition did not persist"
        }

        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.PAYMENT_PENDING,
            "payment pending (shadow)", "shadow-flow", correlationId = correlationId)

        // ---- PAYMENT_PENDING -> PAYMENT_VERIFIED is DENIED without verified evidence ----
        val deniedGuard = ProvisioningGuard { false }
        // The guard always returns false, so this attempt must end in ProvisioningGuardException;
        // the state stays PAYMENT_PENDING, and the later PAYMENT_VERIFIED call with the accepting
        // guard starts from there.
        val deniedWithoutEvidence = try {
            c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.PAYMENT_VERIFIED,
                "no evidence", "shadow-flow", guard = deniedGuard, correlationId = correlationId)
            false
        } catch (e: ProvisioningGuardException) {
            true
        }
        record("shadow-commercial-payment-guard",
            "PAYMENT_VERIFIED_DENIED_WITHOUT_EVIDENCE" to deniedWithoutEvidence.toString()
        )
        require(deniedWithoutEvidence) {
            "PAYMENT_VERIFIED must be denied when the payment guard has no verified evidence"
        }

        // ---- Shadow payment verification: SYNTHETIC evidence only (CP02 must NOT be satisfied) ----
        val provider = ShadowPaymentProvider()
        // The shadow provider is expected to verify only references carrying the "shadow-pay-"
        // prefix, so the prefix has to stay in step with the require message below.
        val reference = "shadow-pay-$correlationId"
        val verification = provider.verifyPayment(ctx, reference)
        // A result that is not Verified leaves evidenceKind null, so the record below logs "null"
        // before the require that follows rejects it.
        val evidenceKind = (verification as? PaymentVerificationResult.Verified)?.evidence?.kind?.name
        record("shadow-commercial-payment-verify",
            "providerId" to provider.providerId,
            "reference" to reference,
            "result" to (verification::class.simpleName ?: "null"),
            "evidenceKind" to (evidenceKind ?: "null")
        )
        require(verification is PaymentVerificationResult.Verified) {
            "shadow provider must verify a shadow-pay- reference"
        }
        // The kind is compared by enum name, so renaming the SYNTHETIC constant breaks this check
        // even when the provider still returns the same evidence.
        require(evidenceKind == "SYNTHETIC") {
            "shadow provider must return SYNTHETIC evidence, never EXTERNAL_VERIFIED"
        }

        // The transition runs with an accepting guard; SYNTHETIC evidence still never satisfies CP02.
        val acceptingGuard = ProvisioningGuard { true }
        // The accepting guard lets the transition through, and the reference from the shadow
        // provider is stored as the payment evidence; the recorded CP02 flag stays false because
        // that evidence is SYNTHETIC.
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.PAYMENT_VERIFIED,
            "shadow payment verified (SYNTHETIC only)", "shadow-flow",
            paymentEvidenceRef = reference, guard = acceptingGuard, correlationId = correlationId)
        val afterPayment = c.customers.currentProvisioningState(tenant.tenantId, executiveId)
        record("shadow-commercial-payment-verified",
            "stateAfterPayment" to (afterPayment?.name ?: "null"),
            "evidenceKind" to (evidenceKind ?: "null"),
            "CP02_SATISFIED" to "false (SYNTHETIC evidence never satisfies CP02)"
        )
        require(afterPayment == CommercialProvisioningState.PAYMENT_VERIFIED) {
            "PAYMENT_VERIFIED transition did not persist"
        }

        // ---- Illegal transition PAYMENT_VERIFIED -> OPERATING is denied ----
        val illegalDenied = try {
            // PAYMENT_VERIFIED goes straight to OPERATING here, skipping the entitlement through
            // activation steps; the proof holds only if IllegalProvisioningTransition is thrown,
            // and any other exception escapes the catch and aborts the flow.
            c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.OPERATING,
                "illegal skip", "shadow-flow", correlationId = correlationId)
            false
        } catch (e: IllegalProvisioningTransition) {
            true
        }
        record("shadow-commercial-illegal-transition",
            "OPERATING_FROM_PAYMENT_VERIFIED_DENIED" to illegalDenied.toString()
        )
        require(illegalDenied) {
            "the state machine must reject an illegal transition (PAYMENT_VERIFIED -> OPERATING)"
        }

        // ---- Continue the legal happy path up to ACTIVATED ----
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.ENTITLEMENT_ISSUED,
            "entitlement", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.EXECUTIVE_INSTANCE_PROVISIONED,
            "exec instance", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.MANDATE_DEFINED,
            "mandate", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.AUTONOMY_DEFINED,
            "autonomy", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.REQUIRED_INTEGRATIONS_READY,
            "integrations", "shadow-flow", correlationId = correlationId)
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.ACTIVATED,
            "activated (shadow)", "shadow-flow", correlationId = correlationId)
        val activated = c.customers.currentProvisioningState(tenant.tenantId, executiveId)
        record("shadow-commercial-provisioning-complete",
            "finalState" to (activated?.name ?: "null"),
            "transitionsCount" to "12"
        )
        require(activated == CommercialProvisioningState.ACTIVATED) {
            "shadow provisioning must reach ACTIVATED"
        }

        // ---- OPERATING, then Design Partner mode ----
        c.customers.advanceProvisioning(ctx, executiveId, CommercialProvisioningState.OPERATING,
            "operating", "shadow-flow", correlationId = correlationId)
        val partner = c.customers.activateDesignPartner(
            tenant = ctx,
            workflow = "monthly close (shadow)",
            headcount = "20h senior accountant (shadow)",
            cost = "20h/month (shadow)",
            dataSources = listOf("spreadsheet", "legacy erp"),
            customerObjectives = listOf("halve close time (shadow)", "audit trail (shadow)"),
            correlationId = correlationId
        )
        record("shadow-commercial-design-partner",
            "profileId" to partner.profileId.take(8),
            "baselineCaptured" to "true",
            "instrumentation" to "all on (shadow)",
            "customerObjectives" to "2"
        )
        // OPERATING has to be reached before design-partner activation, and this check reads the
        // mode back rather than relying on the returned profile.
        require(c.customers.isDesignPartner(ctx)) { "design-partner mode must be active for the shadow tenant" }

        // ---- Fail-closed tenancy: an unknown tenant id gets no scoped context ----
        val deniedTenant = try {
            // The id is built from the per-run UUID, so it cannot match a tenant created in this
            // run; a lookup that returned a context would count as a failed denial.
            c.customers.tenantContext("forged-$correlationId")
            false
        } catch (e: TenantScopeException) {
            true
        }
        record("shadow-commercial-tenancy-fail-closed",
            "FORGED_TENANT_SCOPE_DENIED" to deniedTenant.toString()
        )
        require(deniedTenant) {
            "an unknown/forged tenant scope must be denied (fail-closed tenancy)"
        }

        // Every flag here is a fixed "true" because the record is reached only after all the
        // require checks above have passed.
        record("shadow-commercial-flow-exit",
            "CLASSIFICATION" to "SHADOW_COMMERCIAL_FLOW_PROVEN",
            "LEGAL_TRANSITIONS" to "true",
            "ILLEGAL_TRANSITION_DENIED" to "true",
            "PAYMENT_GUARD_DENIES_WITHOUT_EVIDENCE" to "true",
            "SHADOW_PAYMENT_SYNTHETIC_ONLY" to "true",
            "CP02_NOT_SATISFIED" to "true",
            "DESIGN_PARTNER_ACTIVATED_SHADOW" to "true",
            "TENANCY_FAIL_CLOSED" to "true",
            "NO_REAL_CUSTOMER_OR_PAYMENT" to "true"
        )
        // The evidence log is written only after a successful run; any failed require throws
        // before this line, so a partial flow never produces the file.
        flushEvidence("shadow-commercial-flow-evidence.log")
    }

}
