/*
 * Names the active tenant and the operator's role within it.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqCompanyContextDto(
    val tenantId: String,
    val tenantName: String,
    val role: String,
)
