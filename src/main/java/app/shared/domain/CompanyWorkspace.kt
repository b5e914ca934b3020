package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The projected company operating picture for one tenant and data mode. */
@Serializable
data class CompanyWorkspace(
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val generatedAt: Instant,
    val deployedSource: String,
    val deployedImage: String,
    val executives: List<CompanyExecutiveState>,
    val inputs: List<CompanyExecutiveInput>,
    val objectives: List<CompanyObjective>,
    val priorities: List<CompanyWorkPriority>,
    val decisions: List<CompanyOperatingPayload.Decision>,
    val conflicts: List<CompanyOperatingPayload.Conflict>,
    val dependencies: List<CompanyOperatingPayload.Dependency>,
    val handoffs: List<CompanyOperatingPayload.Handoff>,
    val blockers: List<String>,
    val activity: List<CompanyOperatingEvent>,
    val evidenceRefs: List<String>,
)
