package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Per-tenant Shadow switch; an enabled state is bound to one Observe cycle, snapshot and readiness record. */
@Serializable
data class NettstayShadowModeState(
    val tenantId: String,
    val status: ShadowModeStatus,
    val scope: String = "NETTSTAY_ONLY",
    val observeCycleId: String? = null,
    val snapshotId: String? = null,
    val readinessId: String? = null,
    val readiness: ShadowReadinessAttestation? = null,
    val enabledAt: Instant? = null,
    val enabledBy: String? = null,
    val disabledAt: Instant? = null,
    val disabledBy: String? = null,
    val disableReason: String? = null,
    val version: Int = 1,
    val updatedAt: Instant? = null,
)
