package app.host.executive.benchmark

import kotlinx.serialization.Serializable

// A measurement with the class proposed for it, the class it resolved to, and the evidence
// and reasons behind that outcome.
@Serializable
data class ResolvedMeasurement(
    val measurement: CertificationMeasurement,
    val proposed: CertificationClass,
    val resolved: CertificationClass,
    val reasons: List<String>,
    val acceptedEvidence: Int,
    val rejectedEvidence: List<String>,
    val summary: String
)
