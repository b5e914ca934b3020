/*
 * Request to enable a free module for a tenant; all fields are required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class EnableFreeModuleRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val moduleId: String,
)
