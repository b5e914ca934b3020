package app.host.social

import kotlinx.serialization.Serializable

/**
 * kotlinx serializes each theme by its constant name; displayName is not part of the serialized
 * form.
 */
@Serializable
enum class SocialCanonicalTheme(val displayName: String) {
    /**
     * Display names are free text, so editing one leaves serialized values unchanged.
     */
    COMPANY_STORY("Company story"),
    GOVERNED_AI_EXECUTIVES("Governed AI executives"),
    PRODUCT_CAPABILITY("Product capability"),
    AI_MATURITY("AI maturity"),
    FOUNDER_COMPANY_INSIGHTS("Founder/company insights"),
    TECHNICAL_PROOF("Technical proof"),
    CUSTOMER_EDUCATION("Customer education"),
    COMPANY_MILESTONES("Company milestones"),
    COMMERCIAL_PROOF_ONLY_WHEN_REAL("Commercial proof only when real"),
}
