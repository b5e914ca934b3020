/*
 * Connection request body; all five string fields are required when decoding JSON.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateConnectionRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val secretRef: String,
)
