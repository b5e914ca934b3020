/*
 * Serializable proposal lifecycle states, from DRAFT through sending to ACCEPTED, DECLINED or
 * EXPIRED.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysProposalStatus {
    DRAFT, INTERNAL_REVIEW, APPROVED_TO_SEND, SENT, VIEWED, ACCEPTED, DECLINED, EXPIRED
}
