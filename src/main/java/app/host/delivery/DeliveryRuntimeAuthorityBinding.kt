/*
 * Serializable record pairing a runtime authority request and its hash with tenant, caller, Trello
 * and GitHub connection ids and an authentication time string.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
internal data class DeliveryRuntimeAuthorityBinding(
    val request: DeliveryRuntimeAuthorityRequest,
    val requestHash: String,
    val tenantId: String,
    val callerId: String,
    val trelloConnectionId: String,
    val githubConnectionId: String,
    val authenticatedAt: String,
)
