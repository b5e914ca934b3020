package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyUsage
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val source: CompanyExecutiveSource,
    private val json: Json,
    private val roster: Map<String, CanonicalExecutiveEntry>,
) {
    // Usage report: checks the requested period and scope, gathers runs, objectives, events and
    // readiness failures, and assembles the per-executive rows and the company totals.
    fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant, objectiveId: String?): CompanyUsage =
        audited(context, mode, "USAGE", objectiveId) {
            // The period is half-open, from inclusive and to exclusive, and may span at most 93
            // days; equal or reversed bounds are rejected.
            require(from < to && to - from <= 93.toDuration(DurationUnit.DAYS)) { "Usage period must be positive and no longer than 93 days" }
            // An objective filter is checked against the caller's tenant and mode before any data
            // is read.
            objectiveId?.let { requireObjective(context, mode, it) }
            val runs = repository.runs(context.tenantId, mode, from, to)
                .filter { objectiveId == null || it.objectiveId == objectiveId }
            // Native per-executive usage has no objective attribution, so an objective-scoped
            // report takes none and every department gets the placeholder row with its attribution
            // note.
            val executiveUsage = if (objectiveId == null) source.usage(context, mode, from, to) else emptyList()
            check(
                executiveUsage.map { it.executiveId }.distinct().size == executiveUsage.size &&
                    executiveUsage.all {
                        // "colter" is excluded because COLTER's own counters come from the
                        // coordination runs below; a native row for it, or for an executive
                        // outside the roster, fails the whole report.
                        it.executiveId in roster && it.executiveId != "colter" &&
                            it.tenantId == context.tenantId && it.dataMode == mode
                    },
            ) { "Native usage context mismatch" }
            val objectives = coordination.listObjectivesForTenant(context.tenantId)
                .filter { it.dataMode == mode && (objectiveId == null || it.objectiveId == objectiveId) }
            val events = repository.events(context.tenantId, mode).filter { objectiveId == null || it.objectiveId == objectiveId }
            val readiness = events.mapNotNull { it.payload as? CompanyOperatingPayload.Readiness }
            // Proofs use the same half-open window as objective completion, so a proof at exactly
            // "to" falls into the next period.
            val proofsInPeriod = readiness.filter { it.proof.verifiedAt >= from && it.proof.verifiedAt < to }
            // A proof counts as failed when any single check is false; a proof with no checks is
            // never failed.
            val failedProofs = proofsInPeriod.filter { it.proof.checks.any { check -> !check.value } }
            // Every roster executive except "colter" gets exactly one row, even with no native
            // usage, so the report always lists each department.
            val departments = roster.keys.filterNot { it == "colter" }.map { id ->
                val department = executiveUsage.firstOrNull { it.executiveId == id } ?: CompanyExecutiveUsage(
                    id,
                    context.tenantId,
                    mode,
                    unknowns = listOf(
                        if (objectiveId == null) "No supported native run projection is available for this executive and mode."
                        else "Native runs have no durable company-objective attribution; company-wide counters were not substituted.",
                    ),
                )
                val completed = objectives.filter {
                    it.leadExecutive == id && it.lifecycleStage == CompanyObjectiveLifecycle.COMPLETED &&
                        it.updatedAt >= from && it.updatedAt < to
                }
                val failed = failedProofs.filter { it.executiveId == id }
                department.copy(
                    performanceFacts = department.performanceFacts +
                        "Company objectives recorded COMPLETED in this period: ${completed.size}. Lifecycle completion is not independent proof of outcome quality." +
                        "Failed readiness records in this period: ${failed.size}; later recovery is assessed separately." +
                        if (id == "calder") listOf("CALDER remains REMEDIATION_REQUIRED after the failed independent audit; no material financial delegation or self-clearance.") else emptyList(),
                    evidenceRefs = (department.evidenceRefs + completed.flatMap { it.evidence } + failed.flatMap { it.proof.evidenceRefs } +
                        if (id == "calder") listOf("operator-directive:colter-eos-01:calder-independent-evaluation") else emptyList()).distinct(),
                    unknowns = department.unknowns +
                        "Accuracy, rework, blocked time, decision usefulness and cost efficiency remain UNKNOWN unless independently evidenced; run volume is not a performance score.",
                )
            }
            // Company totals cover coordination runs only; the three nulls keep token and cost
            // figures unknown rather than zero.
            val report = CompanyUsage("colter", from, to, objectiveId, runs.size,
                runs.count { it.outcome == "FAILED" }, runs.sumOf { it.durationMs }, null, null, null,
                listOf("COLTER counters describe coordination runs only. Department counters retain their native provenance and are not added into a misleading company total.",
                    "Measured tokens and cost are UNKNOWN: no verified provider usage or billing is attached. Character-based estimates and default zero costs are not measured usage.",
                    "Activity is not a measure of outcome quality or financial accuracy."), context.tenantId, mode, departments)
            // Encodes the finished report to JSON and fails the call if SecretScrubGuard flags it,
            // so a report carrying secret-like text is never returned.
            SecretScrubGuard.requireClear(json.encodeToString(report)); report
        }
}
