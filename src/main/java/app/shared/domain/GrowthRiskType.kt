/*
 * Serializable catalogue of eighteen growth risk categories, from measurement flaws such as
 * VANITY_METRIC to legal ones such as REGULATORY_RISK.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Serialised by name, so renaming a value breaks stored records.
 */
@Serializable
enum class GrowthRiskType {
    VANITY_METRIC,
    SAMPLE_BIAS,
    EXPERIMENT_CONTAMINATION,
    FALSE_CAUSATION,
    DATA_QUALITY,
    INCENTIVE_ABUSE,
    CUSTOMER_HARM,
    REPUTATIONAL_RISK,
    DARK_PATTERN,
    SECURITY,
    PRIVACY,
    CONSENT,
    COST_OVERRUN,
    BRAND_DRIFT,
    CLAIM_VIOLATION,
    CHANNEL_DEPENDENCY,
    AUDIENCE_MISFIT,
    REGULATORY_RISK,
}
