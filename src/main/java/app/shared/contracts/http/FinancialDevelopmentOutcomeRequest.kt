/*
 * Pairs a development outcome request with the revision the caller expects.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentOutcomeRequest(
    val expectedRevision: Long,
    val request: ExecutiveDevelopmentOutcomeRequestDto,
)
