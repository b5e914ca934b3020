/*
 * Serializable health-check request that carries only the tenant id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CheckHealthRequest(val tenantId: String)
