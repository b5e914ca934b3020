package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Executive Operating Contract for Juno, expressed as a serializable record
 * of Juno's scope, limits, tools, autonomy, prohibitions and escalation triggers.
 */
@Serializable
data class JunoOperatingContract(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val manifestVersion: Int,

    /** High-level role description. */
    val roleSummary: String,

    /** Internal domains Juno is responsible for. */
    val ownedDomains: List<String>,

    /** Explicit non-responsibilities. */
    val nonResponsibilities: List<String>,

    /** Hard authority boundaries. */
    val authorityBoundaries: List<String>,

    /** Autonomous actions within Juno's delegated scope. */
    val allowedAutonomousActions: List<String>,

    /** Actions that require founder approval before execution. */
    val founderApprovalRequiredActions: List<String>,

    /** Actions that must never be executed. */
    val prohibitedActions: List<String>,

    /** Bounded tools available to Juno. */
    val boundedTools: List<String>,

    /** Evidence requirements Juno must produce. */
    val evidenceRequirements: List<String>,

    /** Triggers that require escalation. */
    val escalationTriggers: List<String>,

    /** External-facing actions; disabled by default. */
    val externalAutonomousResponse: String = "DISABLED",
    val linkedinActions: String = "DISABLED",
    val metaActions: String = "DISABLED",
    val instagramActions: String = "DISABLED",
    val autoResponse: String = "DISABLED",
    val autoPublish: String = "DISABLED",
)
