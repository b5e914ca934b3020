/*
 * Pairs a financial decision request with the revision the caller expects to be current.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentDecisionRequest(
    val expectedRevision: Long,
    val request: ExecutiveFinancialDecisionRequestDto,
)
