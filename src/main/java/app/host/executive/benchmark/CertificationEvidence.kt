package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * One piece of certification evidence: its [kind], a [reference] to the underlying record, who
 * assessed it and when, and the [outcome] (defaults to [EvidenceOutcome.SUPPORTS]).
 */
@Serializable
data class CertificationEvidence(
    val kind: CertificationEvidenceKind,
    val reference: String,
    val assessorId: String,
    val recordedAt: String,
    val outcome: EvidenceOutcome = EvidenceOutcome.SUPPORTS,
)
