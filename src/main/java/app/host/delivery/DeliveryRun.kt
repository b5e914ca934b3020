/*
 * Holds the whole state of one delivery run for a mission: the current and completed steps, retry
 * and repair counters, CI and pull request references, evidence, acceptance results, reserved
 * token upper bounds beside actual usage, worker records and an optional blocker. Every property
 * is a val, so a changed run is built with copy().
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Only id, mission, startedAt and updatedAt have no default, so decoding requires them. Any other
 * property missing from the input takes its default: state IN_PROGRESS, step DISCOVER, zero
 * counters and ciState NOT_SUBMITTED.
 */
@Serializable
data class DeliveryRun(
    val id: String,
    val mission: DeliveryMission,
    val state: DeliveryState = DeliveryState.IN_PROGRESS,
    val currentStep: DeliveryStep = DeliveryStep.DISCOVER,
    val completedSteps: Set<DeliveryStep> = emptySet(),
    val attempt: Int = 0,
    val repairCount: Int = 0,
    val nextAttemptAt: String? = null,
    val startedAt: String,
    val updatedAt: String,
    val sourceFinalSha: String? = null,
    val pullRequest: String? = null,
    val ciState: String = "NOT_SUBMITTED",
    val ciRuns: List<String> = emptyList(),
    val workerRunIds: List<String> = emptyList(),
    val evidence: List<DeliveryEvidence> = emptyList(),
    val acceptance: List<AcceptanceEvaluation> = emptyList(),
    val blocker: DeliveryBlocker? = null,
    val inputTokenUpperBoundReserved: Long = 0,
    val outputTokenUpperBoundReserved: Long = 0,
    val actualCashUsd: Double? = null,
    val actualInputTokens: Long = 0,
    val actualOutputTokens: Long = 0,
    val repositoryId: String? = null,
    val worktreeId: String? = null,
    val claimIds: List<String> = emptyList(),
    val changedPaths: List<String> = emptyList(),
    val workerArtifacts: Map<String, String> = emptyMap(),
    val workerSuggestionHash: String? = null,
    val testedSnapshotHash: String? = null,
    val independentReviewApproved: Boolean = false,
    val testReceipts: List<DeliveryTestReceipt> = emptyList(),
    val observedWorkerUsage: Map<String, DeliveryMeasuredUsage> = emptyMap(),
    val workerReservations: Map<String, DeliveryInvocationReservation> = emptyMap(),
    val appliedDecisionIds: Set<String> = emptySet(),
    val commitFromFrozenIndex: Boolean = false,
    val pendingTrelloPublication: DeliveryTrelloPublication? = null,
    val continuationOf: String? = null,
    val continuationRequestHash: String? = null,
)
