/*
 * Holds one reputational-risk escalation as an immutable value, with severity, status and creation
 * time kept as plain unchecked strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses each property name as its field name, so renaming a property
 * changes the encoded form.
 */
@Serializable
data class JunoReputationalEscalationDto(
    val escalationId: String,
    val tenantId: String,
    val interactionId: String,
    val category: JunoReputationalRiskCategory,
    val severity: String,
    val workflowStagesCompleted: List<String>,
    val preservedEvidenceExcerpt: String,
    val autonomousResponsePaused: Boolean,
    val escalatedTo: List<String>,
    val recommendedFounderAction: String,
    val status: String,
    val createdAt: String,
)
