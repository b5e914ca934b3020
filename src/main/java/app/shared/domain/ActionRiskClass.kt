package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Deterministic risk ladder for proposed actions. Everything above LOW_RISK_INTERNAL is consequential
 * and needs a human approval; high-impact and reserved-authority classes also need fresh step-up auth.
 */
@Serializable
enum class ActionRiskClass(
    val rank: Int,
    val requiredAutonomy: AutoLevel,
    val requiresHumanApproval: Boolean,
    val requiresStepUpAuth: Boolean,
) {
    READ_ONLY(0, AutoLevel.L0_OBSERVE, false, false),
    LOW_RISK_INTERNAL(1, AutoLevel.L1_INTERNAL_LOW_RISK, false, false),
    MATERIAL_INTERNAL(2, AutoLevel.L2_MATERIAL_INTERNAL, true, false),
    EXTERNAL_REVERSIBLE(3, AutoLevel.L3_EXTERNAL_ACTION, true, false),
    HIGH_IMPACT(4, AutoLevel.L4_HIGH_IMPACT, true, true),
    IRREVERSIBLE_RESERVED_AUTHORITY(5, AutoLevel.L4_HIGH_IMPACT, true, true),
}
