/*
 * Agent permissions; by default there are no tools and no repository permissions, and all four
 * access flags are false.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AgentPermissionsDto(
    val allowedTools: List<String> = emptyList(),
    val repositoryPermissions: List<String> = emptyList(),
    val attachmentAccess: Boolean = false,
    val visionAccess: Boolean = false,
    val memoryAccess: Boolean = false,
    val mentalThinkingAccess: Boolean = false,
)
