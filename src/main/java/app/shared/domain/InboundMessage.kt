package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A received reply; the body is kept only as a hash and is never acted on. */
@Serializable
data class InboundMessage(
    val inboundId: String,
    val tenantId: String,
    val providerMessageId: String,
    val from: String,
    val toIdentityId: String? = null,
    val subject: String? = null,
    val bodyHash: String,
    val threatFlags: List<String> = emptyList(),
    val outboundActionId: String? = null,
    val threadId: String? = null,
    val classification: ReplyClassification,
    val receivedAt: Instant,
    val correlationId: String,
) {
    /**
     * Alias for from, kept as the sender exactly as received. It is getter-only, so it is not
     * serialised.
     */
    val fromAddress: String get() = from
}
