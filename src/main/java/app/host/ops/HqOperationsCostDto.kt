/*
 * Holds a snapshot of operational spend and usage as a kotlinx-serializable value. It covers model
 * call, token, tool call and agent run counts, Azure cost figures with a per-service breakdown,
 * and flags for whether billing and costs are known. The first eight parameters are required;
 * every later one has a default, so callers and payloads may omit them.
 */
package app.host.ops

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * updatedAt is encoded as an ISO-8601 string. modelCalls and modelTokens default to modelCallCount
 * and modelTokensUsed, so modelCallCount 12 with no modelCalls gives modelCalls 12, while
 * explicitly passed values may differ.
 */
@Serializable
data class HqOperationsCostDto(
    val zeroCapitalPosture: Boolean,
    val modelCallCount: Long,
    val modelTokensUsed: Long,
    val modelCostKnown: Boolean,
    val azureCostKnown: Boolean,
    val denialOfWalletEvents: Int,
    val notes: List<String>,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
    val currency: String = "NZD",
    val billingConfigured: Boolean = false,
    val planKey: String? = null,
    val monthlyRecurringMinor: Long? = null,
    val modelCalls: Long = modelCallCount,
    val modelTokens: Long = modelTokensUsed,
    val toolCalls: Long = 0L,
    val costMeasurementNote: String = "",
    val modelPostedCostUsd: Double? = null,
    val agentExecutionCount: Long = 0L,
    val azureConnectionStatus: String = "NOT_CONFIGURED",
    val azureActionRequired: String? = null,
    val azureCurrency: String = "NZD",
    val azureMonthToDatePostedCost: Double? = null,
    val azureDailyRunRateEstimate: Double? = null,
    val azureMonthEndForecastEstimate: Double? = null,
    val azureByService: List<HqAzureServiceCostDto> = emptyList(),
    val unexpectedResourceCharges: List<String> = emptyList(),
    val azureHistoricalPreCutoverPostedCost: Double? = null,
    val azurePostCutoverPostedCost: Double? = null,
    val azureSteadyStateMonthlyEstimate: Double? = null,
)
