/*
 * Describes one ordered step of an executive loop as a kotlinx-serializable value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only handoffIdEmitted and externalExecutionAttempted may be omitted; they default to null and
 * false.
 */
@Serializable
data class EclExecutiveLoopStepDto(
    val stepOrder: Int,
    val executive: ExecutiveOsExecutiveId,
    val actionType: String,
    val summary: String,
    val ownedFactsProduced: List<String>,
    val handoffIdEmitted: String? = null,
    val externalExecutionAttempted: Boolean = false,
    val guardrailEnforced: String,
)
