/*
 * Wraps the free-text question submitted for financial interpretation.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveFinancialQuestionRequestDto(
    val question: String,
)
