/*
 * Input, output and total token caps used by WorkItem and worker restrictions.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class TokenBudget(
    val maxInputTokens: Long,
    val maxOutputTokens: Long,
    val maxTotalTokens: Long,
)
