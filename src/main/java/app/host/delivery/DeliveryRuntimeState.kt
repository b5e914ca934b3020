/*
 * Holds one serializable snapshot of delivery state: control flags, item, run, decision and
 * operation lists, prior evidence references, and nullable string timestamps and last error.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field gives that default, such as
 * an empty list or null.
 */
@Serializable
data class DeliveryRuntimeState(
    val schemaVersion: Int = 1,
    val revision: Long = 0,
    val paused: Boolean = false,
    val stopped: Boolean = false,
    val killSwitch: Boolean = false,
    val items: List<DeliveryItem> = emptyList(),
    val runs: List<DeliveryRun> = emptyList(),
    val decisions: List<DeliveryDecision> = emptyList(),
    val operations: List<DeliveryOperation> = emptyList(),
    val lastReconciliation: String? = null,
    val lastSuccessfulRun: String? = null,
    val nextScheduledAt: String? = null,
    val lastError: String? = null,
    val priorEvidence: List<DeliveryPriorEvidenceReference> = emptyList(),
)
