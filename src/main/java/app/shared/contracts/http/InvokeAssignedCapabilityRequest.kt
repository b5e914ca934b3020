package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Invokes a capability through an assignment; tenant, module and caller are taken from the assignment. */
@Serializable
data class InvokeAssignedCapabilityRequest(
    val tenantId: String,
    val assignmentId: String,
    val connectionId: String,
    val capabilityKey: String,
    val input: Map<String, String> = emptyMap(),
    val idempotencyKey: String,
    val correlationId: String,
    val cursor: String? = null,
)
