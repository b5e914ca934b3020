/*
 * Carries one read of Azure spending: connection status, posted and estimated costs, a per-service
 * breakdown and unexpected resource charges.
 */
package app.host.ops

/**
 * The last three cost fields default to null, so callers may omit them.
 */
data class AzureCostSnapshot(
    val azureCostKnown: Boolean,
    val azureConnectionStatus: String,
    val azureActionRequired: String?,
    val azureCurrency: String,
    val azureMonthToDatePostedCost: Double?,
    val azureDailyRunRateEstimate: Double?,
    val azureMonthEndForecastEstimate: Double?,
    val azureByService: List<HqAzureServiceCostDto>,
    val unexpectedResourceCharges: List<String>,
    val azureHistoricalPreCutoverPostedCost: Double? = null,
    val azurePostCutoverPostedCost: Double? = null,
    val azureSteadyStateMonthlyEstimate: Double? = null
)
