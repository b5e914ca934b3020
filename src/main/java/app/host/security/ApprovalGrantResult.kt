/*
 * Closed hierarchy of grant outcomes, so a when over it can cover every case without an else
 * branch.
 */
package app.host.security

import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalRejectionReason

/** Result of an approval grant attempt. */
sealed class ApprovalGrantResult {
    data class Granted(val approval: ApprovalBinding) : ApprovalGrantResult()
    /**
     * Pairs the typed reason with free-text detail.
     */
    data class Rejected(val reason: ApprovalRejectionReason, val detail: String) : ApprovalGrantResult()
}
