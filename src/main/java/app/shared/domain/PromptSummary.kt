/*
 * Condensed view of a prompt pairing its authority status with its execution status, readiness
 * gate and supersession text.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class PromptSummary(
    val promptId: String,
    val promptNumber: Int,
    val canonicalTitle: String,
    val status: PromptAuthorityStatus,
    val executionStatus: PromptExecutionStatus,
    val productionReadinessGate: Int,
    val supersessionStatus: String,
    val relatedExecutive: String?,
)
