/*
 * Eighteen signal kinds in one flat enum with no properties, so ordinals follow declaration order.
 */
package app.host.commercial

/**
 * Typed opportunity and risk signals.
 */
enum class JunoSignalType {
    REPEATED_NEGATIVE_FEEDBACK,
    HIGH_VALUE_ADVOCATE,
    UNRESOLVED_COMPLAINT,
    PUBLIC_REPUTATION_RISK,
    CUSTOMER_FRUSTRATION,
    POSITIVE_REFERENCE_SIGNAL,
    PURCHASE_SIGNAL,
    ASSESSMENT_INTEREST,
    EXPANSION_SIGNAL,
    PARTNERSHIP_INTEREST,
    HIGH_VALUE_RELATIONSHIP,
    DORMANT_STRATEGIC_RELATIONSHIP,
    RECURRING_QUESTIONS,
    FEATURE_CONFUSION,
    POSITIONING_CONFUSION,
    ONBOARDING_FRICTION,
    CUSTOMER_PAIN_THEMES,
    /**
     * The trailing comma lets constants be appended without editing this line.
     */
    POSITIVE_VALUE_THEMES,
}
