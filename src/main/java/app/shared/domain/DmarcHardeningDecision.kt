/*
 * Serializable DMARC recommendation. It pairs the current policy and optional observed
 * authentication results with the legitimate senders, a recommended stage and policy, a
 * justification, the operator DNS action, and the mutateDnsNow and enforcementStatus text fields.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A recommended DMARC stage; DNS is changed only by the operator. */
@Serializable
data class DmarcHardeningDecision(
    val auditId: String,
    val currentPolicy: String,
    val observedAuthResults: MailAuthenticationResult? = null,
    val legitimateSenders: List<String> = emptyList(),
    val recommendedStage: DmarcEnforcementStage,
    val recommendedDmarcPolicy: String,
    val justification: String,
    val requiredOperatorDnsAction: String,
    val mutateDnsNow: String,
    val enforcementStatus: String,
    val decidedAt: Instant,
    val traceId: String,
) {
    /**
     * These are getter-only aliases with no backing fields. decisionId returns auditId,
     * beforePolicy returns currentPolicy, and afterPolicy and recommendedPolicy both return
     * recommendedDmarcPolicy, so before and after differ only when the recommendation changes the
     * policy.
     */
    val decisionId: String get() = auditId
    val beforePolicy: String get() = currentPolicy
    val afterPolicy: String get() = recommendedDmarcPolicy
    val recommendedPolicy: String get() = recommendedDmarcPolicy
    val recommendationStage: DmarcEnforcementStage get() = recommendedStage
    val dnsOperatorAction: String get() = requiredOperatorDnsAction
}
