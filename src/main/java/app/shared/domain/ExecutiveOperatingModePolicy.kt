package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The operating mode set for one executive in one tenant, with who set it and why. */
@Serializable
data class ExecutiveOperatingModePolicy(
    val tenantId: String,
    val executiveId: String,
    val mode: ExecutiveOperatingMode,
    val lastChangedBy: String,
    val lastChangedAt: Instant,
    val lastChangeReason: String,
    /** Capabilities denied whatever the mode. */
    val deniedCapabilitiesOverride: List<String> = emptyList(),
    val spendLimitMicroUsd: Long? = null,
    val version: Int,
)
