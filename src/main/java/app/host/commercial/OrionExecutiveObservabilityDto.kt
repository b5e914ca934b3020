/*
 * Serializable observability snapshot with a total run count and a list of recent runs. Its two
 * autonomy strings default to marking paid research and external publication as disabled until a
 * founder approves.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class OrionExecutiveObservabilityDto(
    val executiveId: String = "orion",
    val manifestVersion: Int = 2,
    val totalRunsRecorded: Int,
    val paidResearchAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
    val externalPublicationAutonomy: String = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
    val recentRuns: List<OrionExecutiveRunDto>
)
