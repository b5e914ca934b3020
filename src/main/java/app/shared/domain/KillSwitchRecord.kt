package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One engage of a kill switch and, once lifted, who lifted it; an empty scope means global. */
@Serializable
data class KillSwitchRecord(
    val switch: KillSwitch,
    val freezeId: String,
    val engagedBy: AuthorityIssuer,
    val engagedAt: Instant,
    val status: KillSwitchStatus,
    val reason: String,
    val scopeIds: List<String> = emptyList(),
    val liftedBy: AuthorityIssuer? = null,
    val liftedAt: Instant? = null,
    val liftReason: String? = null,
    val traceId: String,
) {
    /**
     * Alias for engagedAt. It is getter-only, so it is never serialised or set separately.
     */
    val issuedAt: Instant get() = engagedAt
}
