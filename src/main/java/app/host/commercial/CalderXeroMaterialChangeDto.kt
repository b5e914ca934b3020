/*
 * Holds one metric's change from a prior to a current period (both values, the delta, an optional
 * percentage and text fields) as a kotlinx.serialization record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroMaterialChangeDto(
    val metricKey: String,
    val label: String,
    val priorPeriod: String,
    val currentPeriod: String,
    val priorValue: Double,
    val currentValue: Double,
    val deltaAmount: Double,
    val deltaPct: Double?,
    val direction: String,
    val materiality: String,
    val explanation: String
)
