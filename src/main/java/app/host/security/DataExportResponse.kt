/*
 * Pairs tenant and scope with a result string, serializable with kotlinx.serialization.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
data class DataExportResponse(
    val tenantId: String,
    val scope: String,
    val result: String
)
