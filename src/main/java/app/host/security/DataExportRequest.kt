/*
 * Holds a tenant identifier and scope string as a kotlinx-serializable value.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class DataExportRequest(
    val tenantId: String,
    val scope: String
)
