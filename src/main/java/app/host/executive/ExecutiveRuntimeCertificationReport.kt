/*
 * Holds one executive runtime certification run as a single serializable record: phase, status,
 * start and end times, startup gate outcome, model configuration, scenario and safety receipts,
 * and per-category error counts.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * The serialization plugin builds a serializer from this constructor; schemaVersion defaults to 1
 * and bootstrap to null, so both may be left out when building or decoding, and the timestamps are
 * plain strings whose format is not checked here.
 */
@Serializable
data class ExecutiveRuntimeCertificationReport(
    val schemaVersion: Int = 1,
    val phase: String,
    val status: String,
    val metadata: ExecutiveRuntimeProofMetadata,
    val startedAt: String,
    val completedAt: String,
    val bootstrap: ExecutiveRuntimeBootstrapResult? = null,
    val companyContext: CompanyContextEvidence,
    val startupGatesPassed: Boolean,
    val startupGateEvidence: List<String>,
    val startupGateBlockers: List<String>,
    val modelConfiguration: ExecutiveModelConfigurationEvidence,
    val scenarios: List<ExecutiveRuntimeScenarioReceipt>,
    val objectiveIds: List<String>,
    val safety: ExecutiveRuntimeSafetyReceipt,
    val routingErrors: Int,
    val modelErrors: Int,
    val duplicateExecution: Int,
    val missingExecutives: Int,
    val incorrectExecutives: Int,
    val evidenceErrors: Int,
    val authorityErrors: Int,
    val failures: Int,
    val blockers: List<String>,
    val knownLimitations: List<String>
)
