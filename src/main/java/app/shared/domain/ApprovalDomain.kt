package app.shared.domain

import kotlinx.serialization.Serializable

/** Domains an ARIA growth approval can fall under; each has one canonical approver ([approverForDomain]). */
@Serializable
enum class ApprovalDomain {
    COMPANY_STRATEGY,
    NORTH_STAR,
    BRAND,
    PRODUCT,
    SECURITY,
    PRIVACY,
    COMMERCIAL,
    PRICING,
    BUDGET,
    LEGAL,
    COMMUNITY,
    INTELLIGENCE,
}
