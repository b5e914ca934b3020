package app.shared.contracts.http

/**
 * Decides whether an actor may use a runtime resource ("module:capability") and receives usage
 * records for completed operations.
 */
interface RuntimeEntitlementGate {
    /**
     * No default body, so every gate must implement it; only recordUsage defaults to a no-op.
     */
    fun evaluate(
        tenantId: String,
        actorId: String,
        requestedResource: String,
        correlationId: String,
    ): EntitlementGateDecision

    /** Forwards one usage record; gates without a commercial ledger have nothing to forward. */
    fun recordUsage(event: RuntimeUsageEvent) {}
}
