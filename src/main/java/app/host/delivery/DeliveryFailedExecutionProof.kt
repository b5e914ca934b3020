/*
 * Carries source snapshots and confined test failures, each map keyed by an integer.
 */
package app.host.delivery

internal data class DeliveryFailedExecutionProof(
    val snapshots: Map<Int, DeliverySourceSnapshot>,
    val failures: Map<Int, DeliveryConfinedTestResult>,
)
