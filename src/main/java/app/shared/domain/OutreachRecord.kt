package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One governed outreach attempt: sent only when every gate passed, otherwise denied with a reason. */
@Serializable
data class OutreachRecord(
    val outreachId: String,
    val prospectId: String,
    val channel: OutreachChannel,
    val messageRef: String,
    val claimsCheckRef: String,
    val brandQaEvidenceRef: String,
    val complianceCheckRef: String,
    val sent: Boolean,
    val sentAt: Instant?,
    val denialReason: String?,
    val recordedAt: Instant,
    val traceId: String,
) {
    /**
     * Alias of recordedAt with no backing field, so it is not serialized and always equals
     * recordedAt.
     */
    val createdAt: Instant get() = recordedAt
}
