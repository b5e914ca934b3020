/*
 * Summarizes operations health: overall state and per-component health, counts of critical
 * incidents, degraded components, failed integrations, failed model providers and failed work
 * items, pending approvals, blocked objectives, unacknowledged alerts and security events in the
 * last 24 hours, plus a backup-overdue flag and the next attention items.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqOperationsHomeDto(
    val overallHealth: HqHealthState,
    val components: List<HqComponentHealthDto>,
    val openCriticalIncidents: Int,
    val degradedComponents: Int,
    val failedIntegrations: Int,
    val failedModelProviders: Int,
    val pendingApprovals: Int,
    val blockedObjectives: Int,
    val failedWorkItems: Int,
    val backupOverdue: Boolean,
    val unacknowledgedCriticalAlerts: Int,
    val recentSecurityEvents24h: Int,
    val nextAttentionItems: List<String>,
    val updatedAt: Instant,
)
