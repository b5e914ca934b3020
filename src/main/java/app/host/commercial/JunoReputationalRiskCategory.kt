/*
 * Lists the kinds of reputational risk as a serializable enum, so kotlinx.serialization encodes
 * each category by its constant name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class JunoReputationalRiskCategory {
    CREDIBLE_SECURITY_CONCERN,
    PUBLIC_COMPLAINT,
    MISINFORMATION_ABOUT_COLTER,
    LEGAL_ALLEGATION,
    CUSTOMER_DISSATISFACTION,
    PUBLIC_PRODUCT_FAILURE_ALLEGATION,
    VIRAL_NEGATIVE_INTERACTION,
    MEDIA_INQUIRY,
}
