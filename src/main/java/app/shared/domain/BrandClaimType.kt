/*
 * Serializable type of a BrandClaim: six kinds, from capability claim to company fact.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandClaimType { CAPABILITY_CLAIM, POSITIONING_CLAIM, BENEFIT_CLAIM, CUSTOMER_OUTCOME_CLAIM, COMPARATIVE_CLAIM, COMPANY_FACT }
