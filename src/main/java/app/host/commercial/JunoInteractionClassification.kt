/*
 * Lists seventeen fixed categories an interaction can be classified under, ending with UNKNOWN.
 */
package app.host.commercial

enum class JunoInteractionClassification {
    QUESTION,
    SUPPORT_REQUEST,
    COMMERCIAL_INTEREST,
    ASSESSMENT_INTEREST,
    PRODUCT_INTEREST,
    FEEDBACK_POSITIVE,
    FEEDBACK_NEGATIVE,
    COMPLAINT,
    PARTNERSHIP_INTEREST,
    INTRODUCTION,
    FOLLOW_UP,
    PURCHASE_SIGNAL,
    EXPANSION_SIGNAL,
    CHURN_RISK,
    REPUTATION_RISK,
    GENERAL_ENGAGEMENT,
    /**
     * Reordering constants changes ordinal() and compareTo results for every later value.
     */
    UNKNOWN;
}
