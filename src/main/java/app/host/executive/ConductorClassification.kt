/*
 * Bundles the classification of a product's repository work: risk, impact, effort, security and
 * autonomy ratings, exception triggers, a priority score, the assigned executive and workflow, and
 * plain-English summaries.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * exceptionTriggers has a default, so serialized input without that field decodes to an empty
 * list; every other property must be present.
 */
@Serializable
data class ConductorClassification(
    val product: String,
    val repository: String,
    val riskTier: ConductorRiskTier,
    val impact: ConductorImpactBand,
    val effort: ConductorEffortBand,
    val securitySensitivity: ConductorSecuritySensitivity,
    val autonomyBoundary: ConductorAutonomyBoundary,
    val exceptionTriggers: List<ConductorExceptionTrigger> = emptyList(),
    val priorityScore: Int,
    val assignedExecutive: String,
    val workflowKey: String,
    val plainEnglishSummary: String,
    val businessImpact: String
)
