package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** Proposed certification class for one measurement, with its supporting evidence. */
@Serializable
data class MeasurementAssessment(
    val measurement: CertificationMeasurement,
    val proposed: CertificationClass,
    val evidence: List<CertificationEvidence> = emptyList(),
    val summary: String
)
