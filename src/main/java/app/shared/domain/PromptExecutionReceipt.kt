package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Immutable record of one prompt execution, keyed by prompt and trace. */
@Serializable
data class PromptExecutionReceipt(
    val receiptId: String,
    val promptId: String,
    val promptNumber: Int,
    val promptVersion: Int,
    val contentHash: String,
    val authorityValidation: ValidationResult,
    val dependencyValidation: ValidationResult,
    val invokingIdentity: String,
    val traceId: String,
    val startTimestamp: Instant,
    val completionTimestamp: Instant? = null,
    val finalClassification: PromptExecutionStatus,
    val issueId: String? = null,
    val branch: String? = null,
    val baseCommit: String? = null,
    val repository: String? = null,
    val executiveAssociation: String? = null,
    val nextAllowedPrompt: String? = null,
    val commits: List<String> = emptyList(),
    val filesChanged: List<String> = emptyList(),
    val evidenceLocations: List<String> = emptyList(),
    val runtimeProof: List<String> = emptyList(),
    val blockedConditions: List<String> = emptyList(),
)
