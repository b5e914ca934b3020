/*
 * Declares the repository operations a delivery run relies on: reading head, preparing a binding,
 * committing, pushing, releasing, asserting stability and taking a workflow snapshot. The checkout
 * handoff, checkout snapshot, recovery verification and tested-source restore members have default
 * bodies that throw a DeliveryGate with STATE_CONFLICT. Any implementation that does not override
 * them therefore refuses those operations.
 */
package app.host.delivery

interface DeliveryRepositoryPort {
    fun head(): String
    fun prepare(run: DeliveryRun): DeliveryRepositoryBinding
    fun commit(run: DeliveryRun): String
    fun push(run: DeliveryRun)
    fun release(run: DeliveryRun)
    fun assertStable(run: DeliveryRun)
    fun workflowSnapshot(run: DeliveryRun): DeliveryWorkflowSnapshot
    fun handoffExistingCheckout(): Map<String, String> {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Canonical existing-checkout handoff is unavailable")
    }
    fun checkoutSnapshot(): Map<String, String> {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Canonical checkout identity snapshot is unavailable")
    }
    fun verifyReadOnlyRecovery(run: DeliveryRun) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Canonical pre-implementation source recovery is not verified")
    }
    fun verifyTestedRecovery(run: DeliveryRun) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Canonical tested-checkpoint source recovery is not verified")
    }
    fun verifyPreservedFailureRecovery(run: DeliveryRun) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Preserved isolated source failure is not verified")
    }
    /**
     * The default throws before the restore callback could run, so the callback is never invoked
     * unless an implementation overrides this method.
     */
    fun restoreTestedSource(run: DeliveryRun, restore: (DeliveryRun) -> Unit) {
        throw DeliveryGate(DeliveryState.STATE_CONFLICT,
            "Canonical tested-checkpoint source restoration is unavailable")
    }
}
