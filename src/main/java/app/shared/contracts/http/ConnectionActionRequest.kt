/*
 * Serializable connection action body that carries only the tenant id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionActionRequest(val tenantId: String)
