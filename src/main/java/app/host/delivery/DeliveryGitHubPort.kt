/*
 * Suspending port whose implementations open pull requests, verify zero-cash delivery and observe
 * CI and source state.
 */
package app.host.delivery

interface DeliveryGitHubPort {
    suspend fun ensurePullRequest(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot
    ): String

    suspend fun verifyZeroCashDelivery(
        run: DeliveryRun,
        workflows: DeliveryWorkflowSnapshot
    )

    suspend fun observeCi(run: DeliveryRun): DeliveryCiObservation
    /**
     * Values in the returned map may be null.
     */
    suspend fun sourceObservation(): Map<String, String?>
}
