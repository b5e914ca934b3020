/*
 * Holds one serializable work item: its tenant, intake source, stage, run state, cost and GPU
 * estimates, approval and Trello flags, and timestamps stored as strings.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * When decoded by kotlinx.serialization, properties with defaults may be missing from the input
 * and take those defaults; all other properties must be present.
 */
@Serializable
data class ConductorWorkItem(
  val itemId: String,
  val tenantId: String,
  val source: ConductorIntakeSource,
  val externalRef: String,
  val title: String,
  val description: String,
  val targetScope: String,
  val prKey: String,
  val stage: ConductorStage,
  val runState: ConductorRunState,
  val classification: ConductorClassification,
  val estimatedAdditionalGithubActionsUsd: Double,
  val requestedPaidGpuCount: Int,
  val approvalId: String? = null,
  val stageEvidence: ConductorStageEvidence = ConductorStageEvidence(),
  val trelloReadyToClose: Boolean = false,
  val trelloClosed: Boolean = false,
  val blockReason: String? = null,
  val correlationId: String,
  val createdAt: String,
  val updatedAt: String,
)
