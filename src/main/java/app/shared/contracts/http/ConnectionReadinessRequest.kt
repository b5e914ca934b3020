/*
 * Serializable readiness query body that carries only the tenant id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionReadinessRequest(val tenantId: String)
