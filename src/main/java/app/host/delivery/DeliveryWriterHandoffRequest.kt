/*
 * A serializable handoff request that checks every field rule at construction, so a failed rule
 * throws instead of producing an instance.
 */
package app.host.delivery

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterHandoffRequest(
    val id: String,
    val operatorId: String,
    val planHash: String,
    val grantId: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val fromSessionId: String,
    val fromPid: Long,
    val fromStartedAt: String,
    val receiverSessionId: String,
    val receiverRuntimeSha256: String,
    val nextSafeAction: String
) {
    init {
        require(id.matches(Regex("[a-z0-9-]{1,100}")))
        require(authorisationRef.startsWith("Artifacts/Authority/"))
        // Each of the three hashes must be exactly 64 lowercase hex characters.
        require(listOf(planHash, authorisationSha256, receiverRuntimeSha256).all { it.matches(Regex("[0-9a-f]{64}")) })
        // This allows 36 hex-or-hyphen characters, the length of a UUID string, but does not check
        // where the hyphens go.
        require(receiverSessionId.matches(Regex("[0-9a-f-]{36}")))
        require(receiverSessionId != fromSessionId)
        require(nextSafeAction == "RESUME_EXISTING_MOBILE_WRITER_TURN")
        // The parsed value is discarded; this only throws on an unparseable timestamp.
        Instant.parse(fromStartedAt)
    }
}
