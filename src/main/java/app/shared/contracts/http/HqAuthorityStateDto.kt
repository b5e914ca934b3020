/*
 * Gives the effective authority: the contact and data-processing grants, the portfolio cap,
 * channels, jurisdictions and a nullable denial reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqAuthorityStateDto(
    val commercialProspectContactGranted: Boolean,
    val customerDataProcessingGranted: Boolean,
    val effectiveMaxPortfolio: Int,
    val effectiveChannels: List<String>,
    val effectiveJurisdictions: List<String>,
    val denialReason: String?,
)
