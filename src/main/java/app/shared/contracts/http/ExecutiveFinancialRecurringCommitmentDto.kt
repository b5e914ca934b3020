package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A declared recurring commitment: plain decimal amounts in one ISO currency. */
@Serializable
data class ExecutiveFinancialRecurringCommitmentDto(
    val schemaVersion: Int = 1,
    val monthlyCost: String,
    val upfrontCost: String,
    val currency: String,
)
