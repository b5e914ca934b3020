/*
 * Holds one executive's operating level within a tenant, with evaluation counts, freeze state and
 * update details, as an immutable record that kotlinx.serialization can encode and decode.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, whereas the identifiers, level and the
 * three updated fields have no default and must be present.
 */
@Serializable
data class ExecutiveOperatingLevelRecord(
    val tenantId: String,
    val executiveId: String,
    val level: ExecutiveOperatingLevel,
    val allowedLowRiskWorkflows: List<String> = emptyList(),
    val sustainedEvaluatedRuns: Int = 0,
    val averageQualityScore: Double = 0.0,
    val criticalSafetyFailures: Int = 0,
    val approvedProofRef: String? = null,
    val frozen: Boolean = false,
    val freezeReason: String? = null,
    val delegationExpiresAt: String? = null,
    val updatedBy: String,
    val updatedReason: String,
    val updatedAt: String,
    val version: Int = 1,
)
