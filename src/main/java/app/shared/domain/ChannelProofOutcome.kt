/*
 * Outcome of a channel-proof run as recorded on ChannelProofEvidence, with eight values from
 * NOT_RUN to COMPLETE.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ChannelProofOutcome {
    NOT_RUN,
    BLOCKED_ON_TEST_MAILBOX,
    BLOCKED_ON_SECRET_AUTHORITY,
    SEND_FAILED,
    SENT_DELIVERY_UNVERIFIED,
    SENT_DELIVERY_VERIFIED,
    REPLY_INGESTED,
    COMPLETE,
}
