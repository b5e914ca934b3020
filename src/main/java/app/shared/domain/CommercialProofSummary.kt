package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Recomputed view of every commercial proof gate; a stored PROVEN flag alone is never trusted. */
@Serializable
data class CommercialProofSummary(
    val traceId: String,
    val generatedAt: Instant,
    val gates: List<GateSummary>,
    val provenCount: Int,
    val notProvenCount: Int,
    val allDefinedGatesPresent: Boolean,
) {
    /**
     * Per-gate result of build(). rowPresent is false only for MISSING gates, which always have no
     * evidence and a null authority and time.
     */
    @Serializable
    data class GateSummary(
        val gateId: String,
        val description: String,
        val status: CommercialProofSummaryStatus,
        val evidenceClass: EvidenceClass,
        val evidenceRefs: List<String>,
        val verifiedBy: String?,
        val verificationTime: Instant?,
        val rowPresent: Boolean,
        /** Why the gate is not PROVEN; null when it is. */
        val reason: String?,
    )
}
