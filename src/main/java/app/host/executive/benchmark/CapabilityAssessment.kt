package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** One assessed capability: the status [claimed] for [capability], the
 *  supporting [evidence] (empty by default) and a one-line [summary]. */
@Serializable
data class CapabilityAssessment(
    val capability: String,
    val kind: CapabilityKind,
    val claimed: CapabilityStatus,
    val evidence: List<CertificationEvidence> = emptyList(),
    val summary: String,
)
