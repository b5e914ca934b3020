package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Development invoke; the route always runs it as a USER caller. */
@Serializable
data class DevInvokeCapabilityRequest(
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val callerId: String,
    val input: Map<String, String> = emptyMap(),
    val idempotencyKey: String,
    val correlationId: String,
)
