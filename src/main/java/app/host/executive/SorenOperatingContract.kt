/*
 * Holds the SOREN operating contract as read-only properties filled once by SorenManifest, plus
 * three fixed autonomy flags.
 */
package app.host.executive

import kotlin.jvm.JvmField

class SorenOperatingContract(
    @JvmField val executiveId: String,
    @JvmField val name: String,
    @JvmField val title: String,
    @JvmField val department: String,
    @JvmField val manifestVersion: Int,
    @JvmField val roleSummary: String,
    @JvmField val ownedDomains: List<String>,
    @JvmField val nonResponsibilities: List<String>,
    @JvmField val authorityBoundaries: List<String>,
    @JvmField val allowedAutonomousActions: List<String>,
    @JvmField val founderApprovalRequiredActions: List<String>,
    @JvmField val prohibitedActions: List<String>,
    @JvmField val boundedTools: List<String>,
    @JvmField val evidenceRequirements: List<String>,
    @JvmField val escalationTriggers: List<String>,
) {
    /**
     * These three values are fixed strings, identical in every instance and not settable through
     * the constructor.
     */
    @JvmField
    val activeTestingAutonomy: String = "DISABLED_WRITTEN_AUTHORISATION_AND_FOUNDER_APPROVAL_REQUIRED"
    @JvmField
    val materialRiskAcceptanceAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED"
    @JvmField
    val customerReportReleaseAutonomy: String = "DISABLED_INDEPENDENT_HUMAN_RELEASE_REQUIRED"
}
