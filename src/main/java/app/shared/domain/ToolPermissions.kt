/*
 * Allowed and denied tool names; deniedTools defaults to an empty list.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ToolPermissions(
    val allowedTools: List<String>,
    val deniedTools: List<String> = emptyList(),
)
