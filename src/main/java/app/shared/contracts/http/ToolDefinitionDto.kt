/*
 * Describes one tool with destructive and requiresApproval flags and a redaction policy; enabled
 * defaults to true when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ToolDefinitionDto(
    val id: String,
    val name: String,
    val category: ToolCategoryDto,
    val description: String,
    val destructive: Boolean,
    val requiresApproval: Boolean,
    val redactionPolicy: RedactionPolicyDto,
    val enabled: Boolean = true,
)
