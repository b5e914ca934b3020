/*
 * Holds one executive's operating contract as a plain serializable record: who the executive is,
 * its manifest version, and string lists of what it owns, may do alone, needs founder approval
 * for, or must never do.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * The generated kotlinx serializer treats the two autonomy fields as optional, so input lacking
 * those keys decodes with their default strings; every other property must be present.
 */
@Serializable
data class OrionOperatingContract(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val manifestVersion: Int,
    val roleSummary: String,
    val ownedDomains: List<String>,
    val nonResponsibilities: List<String>,
    val authorityBoundaries: List<String>,
    val allowedAutonomousActions: List<String>,
    val founderApprovalRequiredActions: List<String>,
    val prohibitedActions: List<String>,
    val boundedTools: List<String>,
    val evidenceRequirements: List<String>,
    val escalationTriggers: List<String>,
    val paidResearchAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
    val externalPublicationAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED"
)
