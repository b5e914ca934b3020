package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingPolicy
import app.shared.domain.CompanyWorkspace
import app.shared.domain.ExecutiveStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val source: CompanyExecutiveSource,
    private val deployedSource: () -> String = { "" },
    private val deployedImage: () -> String = { "" },
    private val clock: () -> Instant = { Clock.System.now() },
    private val conductor: ConductorOperatingEngine? = null,
) {
    fun workspace(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE, includeInputs: Boolean = true): CompanyWorkspace = audited(context, mode, "WORKSPACE") {
        // Every roster executive except "colter" is asked for its current input.
        val inputs = if (includeInputs) roster.keys.filter { it != "colter" }.map { delegate(context, mode, it, "Current position, blockers and next action") } else emptyList()
        // Inputs are gathered before projecting so the workspace reflects delegated answers; with
        // includeInputs false the projection runs on an empty list and no executive is contacted.
        project(context, mode, inputs)
    }

    companion object {
        const val MAX_HOPS = 4
        const val CALDER_AUDIT_REF = "operator-directive:colter-eos-01:calder-independent-evaluation"
        private val REQUIRED_READINESS_CHECKS = CompanyOperatingPolicy.REQUIRED_READINESS_CHECKS
    }
    // Keyed by id, so a duplicate id in the catalogue keeps only its last entry.
    private val roster = CanonicalExecutiveCatalogue.roster.associateBy { entry -> entry.id }
    // With encodeDefaults off, fields left at their default values are omitted from the encoded
    // JSON.
    private val json = Json { encodeDefaults = false }
    private val unavailableRuntimeStatuses = setOf(ExecutiveStatus.STARTING, ExecutiveStatus.PAUSED, ExecutiveStatus.BLOCKED, ExecutiveStatus.FAILED, ExecutiveStatus.STOPPED)
    // Status names are kept as strings so a runtime state stored by name can be matched directly;
    // "NOT_REGISTERED" has no ExecutiveStatus value and is added explicitly.
    private val unavailableRuntimeStatusNames = unavailableRuntimeStatuses.map { status -> status.name }.toSet() + "NOT_REGISTERED"
}
