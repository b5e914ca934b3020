/*
 * Serializable enum of four approval states, from not required to pending, approved or rejected by
 * the founder.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysApprovalState {
    NOT_REQUIRED,
    PENDING_FOUNDER_APPROVAL,
    APPROVED_BY_FOUNDER,
    REJECTED_BY_FOUNDER,
}
