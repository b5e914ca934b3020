package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One verified section of the NZ Unsolicited Electronic Messages Act and how it is enforced. */
@Serializable
data class NzUemaSectionVerification(
    val verificationId: String,
    val section: String,
    val sourceDocument: String,
    val authority: String,
    val dateVerified: String,
    val requirement: String,
    val appliesTo: String,
    val evidenceRequired: String,
    val enforcement: String,
    val confidence: Int,
    val recordedAt: Instant,
    val traceId: String,
)
