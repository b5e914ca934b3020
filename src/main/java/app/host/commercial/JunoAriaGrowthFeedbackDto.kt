/*
 * Serializable record of one tenant's feedback observation, with supporting interaction IDs, a
 * preset contract label and a decision flag.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Callers may omit contractType and ariaOwnsExperimentDecision to take their defaults;
 * interactionId is the only nullable field.
 */
@Serializable
data class JunoAriaGrowthFeedbackDto(
    val signalId: String,
    val contractType: String = "JUNO -> ARIA",
    val tenantId: String,
    val interactionId: String?,
    val category: String,
    val topic: String,
    val targetIcpResonance: String,
    val observationSummary: String,
    val supportingInteractionIds: List<String>,
    val ariaOwnsExperimentDecision: Boolean = true,
    val createdAt: String
)
