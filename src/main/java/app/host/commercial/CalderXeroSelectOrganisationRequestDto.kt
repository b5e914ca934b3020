/*
 * Serializable request body carrying the chosen xeroTenantId, which is required because it has no
 * default.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroSelectOrganisationRequestDto(
    val xeroTenantId: String,
)
