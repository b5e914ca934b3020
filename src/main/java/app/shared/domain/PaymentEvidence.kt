package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Evidence that a payment was verified, and by which authority. */
@Serializable
data class PaymentEvidence(
    val evidenceRef: String,
    val providerId: String,
    val kind: PaymentEvidenceKind,
    val verifiedAt: Instant,
    val verificationAuthority: String,
)
