/*
 * Holds one period's actual and forecast revenue, opex and net result, with their variances, as a
 * row that kotlinx can serialize.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as the encoded field keys.
 */
@Serializable
data class CalderActualVsForecastRowDto(
    val period: String,
    val actualRevenue: Double,
    val forecastRevenue: Double,
    val revenueVariance: Double,
    val revenueVariancePct: Double,
    val actualOpex: Double,
    val forecastOpex: Double,
    val opexVariance: Double,
    val actualNetResult: Double,
    val forecastNetResult: Double,
    val netVariance: Double,
)
