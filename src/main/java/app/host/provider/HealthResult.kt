package app.host.provider

import app.shared.contracts.http.HealthStatus

/** One provider health probe; [latencyMs] is null when the provider did not answer. */
data class HealthResult(
    val status: HealthStatus,
    val message: String?,
    val latencyMs: Long?,
)
