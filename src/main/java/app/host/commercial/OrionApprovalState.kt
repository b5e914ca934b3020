/*
 * Four approval states, encoded by constant name, so renaming one changes its serialized value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
public enum class OrionApprovalState {
    AUTONOMOUS_ADVISORY,
    PENDING_FOUNDER_APPROVAL,
    APPROVED,
    REJECTED
}
