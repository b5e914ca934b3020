/*
 * One work item owned by an executive and optionally tied to an objective, with title, status,
 * priority, kind and nullable blocked reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqWorkItemDto(
    val workItemId: String,
    val executiveId: String,
    val executiveName: String,
    val objectiveId: String?,
    val title: String,
    val status: String,
    val priority: String,
    val kind: String,
    val blockedReason: String?,
)
