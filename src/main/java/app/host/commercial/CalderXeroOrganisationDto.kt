/*
 * Carries one Xero organisation's tenant and identity fields as a serializable data class, filling
 * absent optional fields with defaults.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * An omitted legalName takes the value of name, which works because name is declared before it.
 */
@Serializable
data class CalderXeroOrganisationDto(
    val xeroTenantId: String,
    val organisationId: String,
    val name: String,
    val legalName: String = name,
    val baseCurrency: String = "NZD",
    val countryCode: String = "NZ",
    val organisationType: String = "COMPANY",
    val isDemoCompany: Boolean = false,
    val selected: Boolean = false,
)
