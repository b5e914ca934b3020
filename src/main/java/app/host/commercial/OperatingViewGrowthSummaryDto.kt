/*
 * Three string lists for a growth summary, serialized by kotlinx.serialization with property names
 * as field names.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
public data class OperatingViewGrowthSummaryDto(
    public val activeExperiments: List<String>,
    public val recentSignals: List<String>,
    public val nextDecisions: List<String>
)
