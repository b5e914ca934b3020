/*
 * Four serializable authority tiers, ranging from autonomous low-risk handling up to required
 * founder escalation.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class JunoAuthorityTier {
    LOW_RISK_AUTONOMOUS,
    BRAND_SENSITIVE_EZRA_COORDINATION,
    COMMERCIAL_HANDOFF_RHYS,
    FOUNDER_ESCALATION_REQUIRED
}
