package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One unit of executive work decomposed from an objective, bounded by budget, model and tools. */
@Serializable
data class WorkItem(
    val id: Id,
    val executiveId: String,
    val objectiveId: String,
    val title: String,
    val description: String,
    val status: WorkItemStatus,
    val priority: Int,
    val kind: WorkItemKind,
    val acceptanceCriteria: List<String>,
    val budget: TokenBudget,
    val timeoutMillis: Long,
    val createdAt: Instant,
    val allowedModelId: String,
    val allowedToolPermissions: ToolPermissions,
    val requiresApprovalForHighRisk: Boolean,
    val tenantReference: String,
    val workerRunIds: List<String> = emptyList(),
)
