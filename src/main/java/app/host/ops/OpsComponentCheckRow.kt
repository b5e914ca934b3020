/*
 * One component's check result for a tenant, as OpsComponentCheckRepository stores it in
 * ops_component_check.
 */
package app.host.ops

import kotlinx.datetime.Instant

data class OpsComponentCheckRow(
    val component: String,
    val tenantId: String,
    val state: String,
    val readiness: Boolean,
    val latencyMs: Long,
    val detail: String,
    val lastSuccessAt: Instant?,
    val lastFailureAt: Instant?,
    val checkedAt: Instant,
)
