/*
 * Holds one delivery's limits on tokens, time, retries and cash, and rejects any instance whose
 * values fall outside the checked ranges.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryBudget(
    val maxInputTokens: Long = 24_000,
    val maxOutputTokens: Long = 8_000,
    val maxTotalTokens: Long = 32_000,
    val timeBudgetMs: Long = 600_000,
    val retryLimit: Int = 2,
    val maxCashUsd: Double = 0.0,
) {
    init {
        require(maxInputTokens > 0 && maxOutputTokens > 0 && maxTotalTokens > 0)
        // Each single-direction cap must fit the total; the defaults 24,000 and 8,000 both stay
        // within 32,000.
        require(maxInputTokens <= maxTotalTokens && maxOutputTokens <= maxTotalTokens)
        require(timeBudgetMs in 1_000..3_600_000 && retryLimit in 0..5)
        require(maxCashUsd == 0.0) { "Only zero-cash local execution is authorised" }
    }
}
