/*
 * Defines the operations a delivery run needs from a worker: proposing changes, applying them,
 * testing against a snapshot hash, taking snapshots and rolling back. prepare and recover do
 * nothing by default. Every verify*Recovery method throws a STATE_CONFLICT DeliveryGate unless an
 * implementation overrides it, so a recovery path is rejected until it is explicitly supported.
 */
package app.host.delivery

interface DeliveryWorkerPort {
    fun prepare(run: DeliveryRun) = Unit
    fun recover(run: DeliveryRun) = Unit
    fun propose(run: DeliveryRun, role: WorkerRole, feedback: String = ""): DeliveryWorkerReceipt
    fun apply(run: DeliveryRun, proposal: DeliveryWorkerReceipt): List<String>
    /**
     * The snapshot hash passed in is meant to match the run's testedSnapshotHash, which TEST
     * evidence must equal to count.
     */
    fun test(run: DeliveryRun, command: List<String>, snapshotHash: String): DeliveryTestReceipt
    fun snapshot(run: DeliveryRun): String
    fun rollback(run: DeliveryRun)
    /**
     * Returning normally is the only way to accept this recovery; the default always refuses it.
     */
    fun verifyUnimplementedRecovery(run: DeliveryRun): Unit =
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical unimplemented worker history is not verified")
    fun verifyReadOnlyRecovery(run: DeliveryRun): Unit =
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical read-only worker recovery is not verified")
    fun verifyTestedRecovery(run: DeliveryRun): Unit =
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical tested input-refusal recovery is not verified")
    fun verifyPreservedFailureRecovery(run: DeliveryRun): Unit =
        throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Preserved isolated worker history is not verified")
}
