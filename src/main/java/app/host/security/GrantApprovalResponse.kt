/*
 * Serializable response giving an approval id, its binding state and expiry instant, all required
 * when decoded.
 */
package app.host.security

import app.shared.domain.ApprovalBindingState
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GrantApprovalResponse(val approvalId: String, val state: ApprovalBindingState, val expiry: Instant)
