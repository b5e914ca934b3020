package app.shared.contracts.http

/**
 * Gate for runtimes without commercial enforcement (the local host): it adds no commercial
 * decision of its own, so module use stays governed by the local entitlement, assignment and
 * grant checks the capability service runs after it. It forwards no usage.
 */
class LegacyCompatibilityRuntimeEntitlementGate : RuntimeEntitlementGate {
    /**
     * Always allows. The decision echoes the inputs, with actorId as principalAccountId and
     * requestedResource as subjectKey, and is marked LEGACY_COMPATIBILITY.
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
        allowed = true,
        enforcementMode = CommercialEnforcementMode.LEGACY_COMPATIBILITY,
    )
}
