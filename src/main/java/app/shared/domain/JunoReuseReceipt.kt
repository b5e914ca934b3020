package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Proof that a capability was reused rather than duplicated when the reuse matrix was published. */
@Serializable
data class JunoReuseReceipt(
    val receiptId: String,
    val capabilityName: String,
    val location: String,
    val duplicateCreated: Boolean,
    val matrixId: String,
    val timestamp: Instant = Clock.System.now(),
    val traceId: String = matrixId,
)
