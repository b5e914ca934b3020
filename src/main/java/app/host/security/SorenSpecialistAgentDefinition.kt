/*
 * Serializable record of a specialist agent's identity, owner, skills, permitted tools and
 * prohibited actions.
 */
package app.host.security

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class SorenSpecialistAgentDefinition(
    val agentId: String,
    val displayName: String,
    val roleSummary: String,
    val owningExecutiveId: String = "soren",
    val boundSkillIds: List<String>,
    val permittedTools: List<String>,
    val prohibitedActions: List<String>,
    val requiresWrittenScopeAuthorisation: Boolean = false,
)
