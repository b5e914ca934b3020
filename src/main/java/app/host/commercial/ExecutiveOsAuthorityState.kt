/*
 * Serializable authority levels, from autonomous low-risk action through advisory-only and
 * required approvals to two blocked states.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveOsAuthorityState {
    LOW_RISK_AUTONOMOUS,
    ADVISORY_EVIDENCE_ONLY,
    REQUIRES_EXECUTIVE_DOMAIN_DECISION,
    REQUIRES_FOUNDER_APPROVAL,
    BLOCKED_EXTERNAL_PROVIDER,
    BLOCKED_EXTERNAL_OUTREACH_FREEZE,
}
