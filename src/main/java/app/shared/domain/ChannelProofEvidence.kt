package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Evidence of one controlled channel-proof run against an operator-controlled mailbox. */
@Serializable
data class ChannelProofEvidence(
    val evidenceId: String,
    val icpName: String,
    val outcome: ChannelProofOutcome,
    val sendAttempted: Boolean,
    val sendAccepted: Boolean,
    val mailboxTargetClass: String,
    val providerMessageId: String? = null,
    val authResult: MailAuthenticationResult? = null,
    val replyIngested: Boolean,
    val unsubscribeExercised: Boolean,
    val unsubscribeApplied: Boolean,
    val duplicateReplayPrevented: Boolean,
    val failureReason: String? = null,
    val secretRefRedacted: String,
    val recordedAt: Instant,
    val traceId: String,
    val phase: String = "p44d-channel-proof",
)
