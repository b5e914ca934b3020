package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Result of the entitlement, assignment and grant gates for one capability; reason names the first gate that failed. */
@Serializable
data class GateEvaluationDto(
    val entitled: Boolean,
    val assigned: Boolean,
    val grantMode: GrantModeDto,
    val canExecute: Boolean,
    val reason: String,
)
