/*
 * Request to invoke one capability of a module over a connection for a tenant, naming the caller
 * type and id. It carries string inputs, idempotency and correlation keys, and an optional cursor.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class InvokeCapabilityRequest(
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val callerType: CallerTypeDto,
    val callerId: String,
    val input: Map<String, String> = emptyMap(),
    val idempotencyKey: String,
    val correlationId: String,
    val cursor: String? = null,
)
