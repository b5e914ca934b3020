/*
 * Pairs an assumption change for recalculation with the revision the caller expects.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentRecalculationRequest(
    val expectedRevision: Long,
    val change: ExecutiveFinancialAssumptionChangeDto,
)
