/*
 * The categories a company decision is classified under, from strategic to commercial.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyDecisionType { STRATEGIC, OPERATIONAL, FINANCIAL, TECHNICAL, COMMERCIAL }
