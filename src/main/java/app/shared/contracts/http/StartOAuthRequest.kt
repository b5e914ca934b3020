/*
 * Identifies the tenant, module and provider identity; redirectUri may be omitted and decodes as
 * null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StartOAuthRequest(
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val redirectUri: String? = null,
)
