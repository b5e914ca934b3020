/*
 * Pairs a financial question with the revision the caller expects to be current.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentQuestionRequest(
    val expectedRevision: Long,
    val request: ExecutiveFinancialQuestionRequestDto,
)
