/*
 * Holds one gate's definition fields alongside its proof state, which defaults to NOT_STARTED,
 * confidence 0 and no evidence references.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One commercial proof gate with the evidence chain that proved it (if any). */
@Serializable
data class CommercialProofGate(
    val gateId: String,
    val description: String,
    val prerequisites: List<String> = emptyList(),
    val requiredEvidence: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val status: CommercialProofStatus = CommercialProofStatus.NOT_STARTED,
    val confidence: Int = 0,
    val verificationAuthority: String? = null,
    val provenAt: Instant? = null,
    val failureReason: String? = null,
    val revocationReason: String? = null,
    val traceId: String,
) {
    /**
     * Alias of verificationAuthority, null until a verifier is recorded.
     */
    val verifiedBy: String? get() = verificationAuthority
    /**
     * Alias of provenAt; both aliases are computed and are not serialized.
     */
    val verificationTime: Instant? get() = provenAt
}
