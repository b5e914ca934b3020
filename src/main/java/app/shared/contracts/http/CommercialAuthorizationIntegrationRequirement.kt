/*
 * Serializable connection requirement for commercial authorization: connection id, assigned agent
 * reference, integration and service classes, required permission and authority class.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CommercialAuthorizationIntegrationRequirement(
    val connectionId: String,
    val assignedAgentRef: String,
    val integrationClass: String,
    val serviceClass: String,
    val requiredPermission: String,
    val authorityClass: String,
)
