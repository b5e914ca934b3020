/*
 * Holds a request to change the executive operating level, with a required reason and optional
 * evidence fields, as a serializable data class.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Only requestedLevel and reason lack defaults, so decoding fails without them; omitted fields
 * become null or an empty workflow list.
 */
@Serializable
data class ExecutiveOperatingLevelUpdateRequest(
    val requestedLevel: ExecutiveOperatingLevel,
    val allowedLowRiskWorkflows: List<String> = emptyList(),
    val sustainedEvaluatedRuns: Int? = null,
    val averageQualityScore: Double? = null,
    val criticalSafetyFailures: Int? = null,
    val approvedProofRef: String? = null,
    val frozen: Boolean? = null,
    val delegationExpiresAt: String? = null,
    val reason: String,
)
