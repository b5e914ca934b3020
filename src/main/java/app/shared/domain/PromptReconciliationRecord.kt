/*
 * Records one reconciliation step for a drift, linked by driftId, with its stage, outcome and
 * proposal; approver and decision time may be null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PromptReconciliationRecord(
    val reconciliationId: String,
    val driftId: String,
    val stage: ReconciliationStage,
    val outcome: ReconciliationOutcome,
    val proposal: String,
    val approver: String?,
    val approverExecutiveId: String?,
    val decidedAt: Instant?,
    val recordedPresentExists: Boolean,
    val evidenceReferences: List<String>,
    val rationale: String,
)
