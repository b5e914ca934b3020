/*
 * One executive's scope, authority and dependency list within a collaboration plan.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class CollaborationRole(
    val executiveId: String,
    val scope: String,
    val authority: String,
    val dependencies: List<String> = emptyList(),
)
