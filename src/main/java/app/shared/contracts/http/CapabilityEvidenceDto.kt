/*
 * Serializable evidence of one capability operation: tenant, module, connection, capability and
 * operation keys, correlation id, occurrence instant, caller, provider entity references, and a
 * result summary with its hash.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CapabilityEvidenceDto(
    val evidenceId: String,
    val tenantId: String,
    val moduleId: String,
    val connectionId: String,
    val capabilityKey: String,
    val operationKey: String,
    val correlationId: String,
    val occurredAt: Instant,
    val providerEntityRefs: List<String>,
    val resultSummary: String,
    val resultHash: String,
    val callerId: String,
)
