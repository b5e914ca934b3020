package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One metered usage record forwarded to the commercial ledger; [idempotencyKey] makes it replay-safe. */
@Serializable
data class RuntimeUsageEvent(
    val tenantId: String,
    val actorId: String,
    val meterKey: String,
    val quantity: Long,
    val correlationId: String,
    val sourceReference: String,
    val connectionId: String? = null,
    val idempotencyKey: String,
    val callerUserId: String? = null,
    val moduleKey: String? = null,
    val capabilityKey: String? = null,
    val providerKey: String? = null,
    val usageClass: String,
    val usageUnit: String,
    val evidenceState: String,
    val sourceComponent: String,
)
