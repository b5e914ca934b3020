/*
 * Holds one executive's operating contract as immutable data: identity, role text, and string
 * lists of permitted, approval-gated and prohibited actions, tools, evidence and escalation
 * triggers.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field is absent from the input.
 */
@Serializable
data class RhysOperatingContract(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val manifestVersion: Int,
    val roleSummary: String,
    val charterResponsibilities: List<String>,
    val authorityBoundaries: List<String>,
    val allowedAutonomousActions: List<String>,
    val founderApprovalRequiredActions: List<String>,
    val prohibitedActions: List<String>,
    val supportedDomains: List<String>,
    val boundedTools: List<String>,
    val evidenceRequirements: List<String>,
    val escalationTriggers: List<String>

)
