/*
 * Describes a reported community risk and provides a positional factory for it. The factory passes
 * its arguments to the constructor in declaration order, so adding or reordering a field means
 * changing both places.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to the clock at construction, so decoding input that lacks createdAt stamps
 * it with the decode time. requiresGovernedReview defaults to true, and likelihood and impact are
 * free text.
 */
@Serializable
data class CommunityRisk(
    val riskId: String,
    val type: CommunityRiskType,
    val description: String,
    val source: String,
    val communityId: String? = null,
    val objectiveId: String? = null,
    val memberReference: String? = null,
    val likelihood: String,
    val impact: String,
    val severity: RiskSeverity,
    val evidence: List<String> = emptyList(),
    val mitigation: String,
    val owner: String,
    val requiresGovernedReview: Boolean = true,
    val status: RiskStatus,
    val idempotencyKey: String,
    val createdAt: Instant = Clock.System.now(),
)

/** Builds a [CommunityRisk] stamped now; the idempotency key defaults to the risk id. */
fun communityRisk(
    riskId: String,
    type: CommunityRiskType,
    description: String,
    source: String,
    communityId: String?,
    objectiveId: String?,
    memberReference: String?,
    likelihood: String,
    impact: String,
    severity: RiskSeverity,
    evidence: List<String>,
    mitigation: String,
    owner: String,
    requiresGovernedReview: Boolean,
    status: RiskStatus,
    idempotencyKey: String = riskId,
    createdAt: Instant = Clock.System.now(),
): CommunityRisk = CommunityRisk(
    riskId, type, description, source, communityId, objectiveId, memberReference, likelihood, impact,
    severity, evidence, mitigation, owner, requiresGovernedReview, status, idempotencyKey, createdAt,
)
