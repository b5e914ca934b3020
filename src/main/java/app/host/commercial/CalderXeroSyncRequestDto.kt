/*
 * Serializable options for a sync request, with defaults for incremental sync and refreshing
 * forecast and analysis.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroSyncRequestDto(
    val incremental: Boolean = true,
    val reportingPeriod: String? = null,
    val refreshForecastAndAnalysis: Boolean = true,
)
