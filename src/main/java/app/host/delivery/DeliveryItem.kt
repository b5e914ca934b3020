package app.host.delivery

import kotlinx.serialization.Serializable

/** One card-bound product delivery unit. */
@Serializable
data class DeliveryItem(
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val title: String,
    val product: String,
    val domain: String,
    val priority: Int,
    val objective: String,
    val why: String,
    val customerValue: String,
    val trelloState: String,
    val sourceState: String = "UNKNOWN",
    val runtimeProofState: String = "NOT_PROVEN",
    val state: DeliveryState = DeliveryState.BLOCKED_INTERNAL,
    val dependencies: List<DeliveryDependency> = emptyList(),
    val humanGate: String? = null,
    val externalGate: String? = null,
    val stateConflict: String? = null,
    val executableNow: Boolean = false,
    val nextSafeAction: String = "Reconcile bounded source and acceptance",
    val evidenceRefs: List<String> = emptyList(),
    val lastReconciledAt: String,
    val releaseCriticality: Int = 0,
    val revenueImpact: Int = 0,
    val journeyImpact: Int = 0,
    val estimatedEffort: Int = 1,
    val risk: Int = 0,
    val successProbability: Int = 50,
    val parallelSafe: Boolean = false
)
