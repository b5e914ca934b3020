/*
 * Holds one executive's identifier plus measurement and capability assessments; omitted lists
 * deserialize as empty.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveScorecardInput(
    val executiveId: String,
    val measurements: List<MeasurementAssessment> = emptyList(),
    val capabilities: List<CapabilityAssessment> = emptyList(),
)
