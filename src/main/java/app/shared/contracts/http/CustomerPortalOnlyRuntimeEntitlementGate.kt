package app.shared.contracts.http

/**
 * Gate of a hosted runtime that serves the customer portal only: it runs no module capability,
 * so every runtime request is denied.
 */
class CustomerPortalOnlyRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Denies whatever the arguments; the actor id is reported as the principal account and the
     * requested resource as the subject key.
     */
    override fun evaluate(
        tenantId: String,
        actorId: String,
        requestedResource: String,
        correlationId: String,
    ): EntitlementGateDecision = EntitlementGateDecision(
        tenantId = tenantId,
        principalAccountId = actorId,
        subjectKey = requestedResource,
        correlationId = correlationId,
        allowed = false,
        denialReason = "CUSTOMER_PORTAL_ONLY_RUNTIME",
        enforcementMode = CommercialEnforcementMode.CUSTOMER_PORTAL_ONLY,
    )
}
