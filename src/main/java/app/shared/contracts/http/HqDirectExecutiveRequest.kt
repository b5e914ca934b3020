/*
 * Requests that an executive act on a directive for a tenant, recording who asked.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqDirectExecutiveRequest(
    val executiveId: String,
    val directive: String,
    val tenantId: String,
    val requestedBy: String,
)
