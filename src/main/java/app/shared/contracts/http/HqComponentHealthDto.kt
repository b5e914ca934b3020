/*
 * Reports one component's health state, readiness and latency; the last error and the last success
 * and failure instants may be null, while observedAt is always present.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqComponentHealthDto(
    val component: String,
    val state: HqHealthState,
    val ready: Boolean,
    val latencyMs: Long,
    val lastError: String?,
    val lastSuccessAt: Instant?,
    val lastFailureAt: Instant?,
    val observedAt: Instant,
)
