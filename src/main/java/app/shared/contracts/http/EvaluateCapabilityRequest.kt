/*
 * Capability evaluation request naming tenant, agent, module and capability key; all are required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class EvaluateCapabilityRequest(
    val tenantId: String,
    val agentId: String,
    val moduleId: String,
    val capabilityKey: String,
)
