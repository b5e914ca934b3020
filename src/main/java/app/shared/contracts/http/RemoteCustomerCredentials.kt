/*
 * Customer session credentials carried by a remote operation request; host and workspace ids are
 * optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCustomerCredentials(
    val accountId: String,
    val sessionFamilyId: String,
    val installationId: String,
    val tenantId: String,
    val accessToken: String,
    val hostId: String? = null,
    val workspaceId: String? = null,
)
