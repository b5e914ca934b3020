package app.shared.domain

import kotlinx.serialization.Serializable

/** One step of the infrastructure ladder and the evidence that triggers the next. */
@Serializable
data class InfrastructureProfile(
    val profile: InfrastructureProfileKind,
    val capabilities: Map<String, Boolean>,
    val capacity: Map<String, String> = emptyMap(),
    val failureBehaviour: List<String> = emptyList(),
    val estimatedFounderCostRange: String,
    val publicLimitations: List<String> = emptyList(),
    val nextTrigger: InfrastructureProfileKind? = null,
    val nextTriggerEvidence: List<String> = emptyList(),
)
