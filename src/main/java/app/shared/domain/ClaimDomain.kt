package app.shared.domain

import kotlinx.serialization.Serializable

/** Truth domain of a brand claim; only BRAND claims are EZRA's to approve. */
@Serializable
enum class ClaimDomain { BRAND, PRODUCT, SECURITY, FINANCIAL, COMMERCIAL, MARKET, LEGAL, COMMUNITY, COMPANY_STRATEGY }
