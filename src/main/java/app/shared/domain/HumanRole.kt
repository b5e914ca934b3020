package app.shared.domain

import kotlinx.serialization.Serializable

/** A human's role in a tenant. Only owners and operators hold governance and consequential-approval authority. */
@Serializable
enum class HumanRole(val mayAlterGovernance: Boolean, val mayApproveConsequential: Boolean) {
    /**
     * OWNER and OPERATOR are the only roles with either authority flag set.
     */
    OWNER(true, true),
    OPERATOR(true, true),
    EXECUTIVE_USER(false, false),
    ADVISOR_VIEWER(false, false),
    AUDITOR(false, false),
}
