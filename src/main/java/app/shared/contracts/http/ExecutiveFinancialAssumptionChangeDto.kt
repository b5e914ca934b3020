package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A what-if change to the stored turn; a field left null keeps its stored value, clear* removes it. */
@Serializable
data class ExecutiveFinancialAssumptionChangeDto(
    val costMultiplier: String? = null,
    val revenueMultiplier: String? = null,
    val recurringCommitment: ExecutiveFinancialRecurringCommitmentDto? = null,
    val clearRecurringCommitment: Boolean = false,
    val projectionMonths: Int? = null,
    val clearProjection: Boolean = false,
)
