/*
 * Serializable intake request that holds an external item's reference, text, optional hints, cost
 * and GPU estimates and trigger settings; every field except the first four has a default.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * On decode, omitted fields take their defaults, so a payload with only the four required fields
 * gets targetScope "main", zero cost and GPU count, no triggers, and both flags true.
 */
@Serializable
data class ConductorIntakeRequest(
    val source: ConductorIntakeSource,
    val externalRef: String,
    val title: String,
    val description: String,
    val productHint: String? = null,
    val repositoryHint: String? = null,
    val targetScope: String = "main",
    val prKey: String? = null,
    val deploymentApplicable: Boolean = true,
    val estimatedAdditionalGithubActionsUsd: Double = 0.0,
    val requestedPaidGpuCount: Int = 0,
    val explicitTriggers: List<ConductorExceptionTrigger> = emptyList(),
    val autoAdvanceAutonomousToAssign: Boolean = true
)
