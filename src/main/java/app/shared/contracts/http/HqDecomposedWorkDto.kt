/*
 * Describes one work item assigned to an executive, with title, kind and integer priority.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqDecomposedWorkDto(
    val executiveId: String,
    val executiveName: String,
    val title: String,
    val kind: String,
    val priority: Int,
    val workItemId: String,
)
