/*
 * Checks prompt records against a fixed chain of 31 canonical prompts and publishes the result as
 * a Markdown report. `validate` reads stored prompts and the stored roadmap from the repository
 * and compares them and the caller's discovered artifacts with `canonicalRegistry`. Each mismatch
 * becomes an OPEN `PromptDriftRecord`, and the records are gathered into a
 * `PromptRoadmapReconciliationReport`. `passed` judges that report by its blocking count alone.
 * `publishReport` renders the report to Markdown and hands it to the gateway under a path derived
 * from the report's date. The registry and roadmap are built once per instance and never change,
 * so the current and next prompt depend only on the hard-coded execution statuses.
 */
package app.host.executive

import app.host.persistence.PromptRepository
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DriftSeverity
import app.shared.domain.DriftType
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptDriftRecord
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.PromptResolutionStatus
import app.shared.domain.PromptRoadmapReconciliationReport
import app.shared.domain.PromptSummary
import app.shared.domain.RoadmapEntry
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Holds no mutable state of its own, so `validate` can run repeatedly; each call draws fresh data
 * from the repository and fresh random ids.
 */
class PromptAuthorityGate(
    private val repo: PromptRepository,
    private val obsidian: ObsidianGateway,
) {
    /** The canonical prompt chain, Prompts 14-44, in sequence. */
    val canonicalRegistry: List<CanonicalPromptSeed> = listOf(
        CanonicalPromptSeed("p14-design-orion", 14, "Design ORION", "DESIGN", "orion", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p15-knowledge-governance", 15, "Implement the Executive Knowledge & Cognitive Governance Protocol", "GOVERNANCE", null, true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p16-prompt-governance", 16, "Implement the Prompt Library Governance & Execution Protocol", "GOVERNANCE", null, true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p17-discovery-reconciliation", 17, "Executive Discovery, Reconciliation & Company Understanding", "DISCOVERY", null, true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p18-implement-orion", 18, "Implement ORION", "IMPLEMENTATION", "orion", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.APPROVED),
        CanonicalPromptSeed("p19-runtime-prove-orion", 19, "Runtime-Prove ORION and Execute ORION's First Real Objective", "RUNTIME_PROOF", "orion", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p20-design-ezra", 20, "Design EZRA (Chief Brand Officer)", "DESIGN", "ezra", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p21-implement-ezra", 21, "Implement EZRA (Chief Brand Officer)", "IMPLEMENTATION", "ezra", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.APPROVED),
        CanonicalPromptSeed("p22-runtime-prove-ezra", 22, "Runtime-Prove EZRA (Chief Brand Officer)", "RUNTIME_PROOF", "ezra", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p23-execute-ezra-first-objective", 23, "Execute EZRA's First Real Objective (Canonical Brand Foundation)", "OBJECTIVE_EXECUTION", "ezra", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p24-design-aria", 24, "Design ARIA (Chief Growth Officer)", "DESIGN", "aria", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p25-implement-aria", 25, "Implement ARIA (Chief Growth Officer)", "IMPLEMENTATION", "aria", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p26-runtime-prove-aria", 26, "Runtime-Prove ARIA (Chief Growth Officer)", "RUNTIME_PROOF", "aria", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p27-aria-first-real-objective", 27, "Execute ARIA's First Real Objective (Initial Evidence-Led Growth Baseline)", "FIRST_OBJECTIVE", "aria", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p28-design-juno", 28, "Design JUNO (Chief Community Officer)", "DESIGN", "juno", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p29-implement-juno", 29, "Implement JUNO (Chief Community Officer)", "IMPLEMENTATION", "juno", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p30-runtime-prove-juno", 30, "Runtime-Prove JUNO (Chief Community Officer)", "RUNTIME_PROOF", "juno", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p31-juno-first-real-objective", 31, "Execute JUNO's First Real Objective", "REAL_OBJECTIVE", "juno", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p32-design-exec-team-os", 32, "Design the Colter Executive Team Operating System", "DESIGN", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p33-implement-exec-team-os", 33, "Implement the Colter Executive Team Operating System", "IMPLEMENTATION", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p34-runtime-prove-exec-team", 34, "Runtime-Prove the Colter Executive Team", "RUNTIME_PROOF", null, true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p35-first-company-objective", 35, "Execute the First Multi-Executive Company Objective", "REAL_OBJECTIVE", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p36-design-operating-cadence", 36, "Design Autonomous Company Operating Cadence", "DESIGN", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p37-implement-operating-cadence", 37, "Implement Autonomous Company Operating Cadence", "IMPLEMENTATION", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p38-runtime-prove-cadence", 38, "Runtime-Prove Autonomous Company Operating Cadence", "RUNTIME_PROOF", null, true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p39-design-corporate-memory", 39, "Design Colter Corporate Memory & Decision Intelligence", "DESIGN", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p40-design-self-improvement", 40, "Design Colter Self-Improvement & Executive Evolution System", "DESIGN", null, false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p41-design-calder-commercial", 41, "Design CALDER Commercial Executive Service & Commercial Proof Foundation", "DESIGN", "calder", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p42-implement-calder-commercial", 42, "Implement CALDER Commercial Executive Service & Commercial Proof Foundation", "IMPLEMENTATION", "calder", false, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p43-runtime-prove-calder-commercial", 43, "Runtime-Prove CALDER Commercial Provisioning & Executive Artifact Pipeline", "RUNTIME_PROOF", "calder", true, PromptExecutionStatus.COMPLETED, PromptAuthorityStatus.AUTHORITATIVE),
        CanonicalPromptSeed("p44-first-design-partner", 44, "Onboard First External CALDER Design Partner & Receive First Real Payment", "COMMERCIAL", "calder", true, PromptExecutionStatus.BLOCKED, PromptAuthorityStatus.AUTHORITATIVE),
    )

    /** Canonical roadmap ordering. */
    val canonicalRoadmap: List<RoadmapEntry> = canonicalRegistry.mapIndexed { idx, c ->
        RoadmapEntry(
            roadmapItemId = "rm-${c.promptId}",
            promptId = c.promptId,
            sequencePosition = idx,
            executive = c.relatedExecutive,
            phase = c.category,
            status = c.executionStatus,
            dependencies = if (idx == 0) emptyList() else listOf(canonicalRegistry[idx - 1].promptId),
            requiredApprovals = if (c.authorityStatus == PromptAuthorityStatus.APPROVED) listOf("operator") else emptyList(),
            evidence = emptyList(),
            blockedReason = null,
            nextPermittedEntries = canonicalRegistry.getOrNull(idx + 1)?.let { listOf("rm-${it.promptId}") } ?: emptyList(),
        )
    }

    /**
     * Builds a report in four steps: sequence and next-prompt checks on each discovered artifact,
     * then title checks on registered prompts, then number-collision checks, then the current and
     * next prompt from `currentIndex`. Drift records are appended in that order, so the report
     * lists artifact drift first and collisions last. An empty artifact list with a consistent
     * registry gives an empty drift list and a blocking count of 0.
     */
    fun validate(
        discoveredArtifacts: List<DiscoveredPromptArtifact>,
        commitSha: String? = null,
    ): PromptRoadmapReconciliationReport {
        // Registered prompts are read once and used by both the title check and the collision
        // check.
        val registered = repo.loadAllPrompts()
        // A stored roadmap is used as is; the roadmap derived from the canonical registry is used
        // only when the repository returns an empty list.
        val roadmap = repo.loadRoadmap().ifEmpty { canonicalRoadmap }
        // Every record added below starts as `PromptResolutionStatus.OPEN`.
        val drift = mutableListOf<PromptDriftRecord>()

        // Superseded prompts are left out, and the comparison is on the enum constant's name. A
        // number counts as a collision only when more than one distinct `promptId` shares it. Two
        // rows both numbered 20 with the same id give no record, while ids "a" and "b" both
        // numbered 20 give one collision group.
        val numberCollisions = registered
            .filter { it.retentionStatus.name != "SUPERSEDED" }
            .groupBy { it.promptNumber }
            .filter { it.value.map { p -> p.promptId }.distinct().size > 1 }

        // Each artifact can produce up to two records, one for an unknown prompt number and one
        // for an unknown next-prompt claim.
        for (art in discoveredArtifacts) {
            // Artifacts with a null number are skipped. Any number outside 14..44, such as 45 or
            // 13, yields one HIGH sequence-drift record naming the full canonical sequence.
            if (art.promptNumber != null && art.promptNumber !in canonicalRegistry.map { it.promptNumber }.toSet()) {
                drift += PromptDriftRecord(
                    id = newId(),
                    driftType = DriftType.PROMPT_SEQUENCE_DRIFT,
                    canonicalValue = "Prompt number ${art.promptNumber} is not in canonical sequence ${canonicalRegistry.map { it.promptNumber }.sorted().joinToString("→")}",
                    discoveredValue = "Discovered prompt ${art.promptNumber} '${art.title ?: "?"}' from ${art.source}",
                    discoverySource = art.source,
                    severity = DriftSeverity.HIGH,
                    affectedArtifacts = listOf(art.promptNumber.toString()),
                    affectedExecutives = listOfNotNull(art.claimedExecutive),
                    affectedDependencies = emptyList(),
                    businessImpact = "Discovered sequence conflicts with canonical roadmap",
                    recommendedAction = "Classify as sequence drift. Do not adopt discovered sequence. Reconciliation required.",
                    responsibleApprover = "operator",
                    resolutionStatus = PromptResolutionStatus.OPEN,
                    evidence = listOf(art.evidence),
                )
            }
            // Only membership in the canonical number set is checked, not position. A claim of 45
            // gives a BLOCKING record, but a claim of 30 gives none, even though `currentIndex`
            // points at Prompt 44.
            if (art.claimedNextPrompt != null && art.claimedNextPrompt !in canonicalRegistry.map { it.promptNumber }.toSet()) {
                // The canonical value quoted here is the number after the current index. With the
                // registry as seeded, the current index is the last entry, so this reads "(none)".
                drift += PromptDriftRecord(
                    id = newId(),
                    driftType = DriftType.ROADMAP_DRIFT,
                    canonicalValue = "Next permitted prompt after current is ${canonicalRegistry.getOrNull(currentIndex() + 1)?.promptNumber ?: "(none)"}",
                    discoveredValue = "Artefact from ${art.source} claims next prompt is ${art.claimedNextPrompt}",
                    discoverySource = art.source,
                    severity = DriftSeverity.BLOCKING,
                    affectedArtifacts = listOf(art.claimedNextPrompt.toString()),
                    affectedExecutives = listOfNotNull(art.claimedExecutive),
                    affectedDependencies = listOf("next-prompt-claim"),
                    businessImpact = "Unauthorized roadmap advancement",
                    recommendedAction = "Reject discovered next-prompt claim. Canonical roadmap is authoritative.",
                    responsibleApprover = "operator",
                    resolutionStatus = PromptResolutionStatus.OPEN,
                    evidence = listOf(art.evidence),
                )
            }
        }

        // Detect canonical title drift (registered vs canonical)
        for (reg in registered) {
            // Registered prompts whose number has no canonical entry are passed over here; only
            // the title of a matching number is compared.
            val canonical = canonicalRegistry.find { it.promptNumber == reg.promptNumber }
            // Title comparison is exact and case-sensitive, so any change in spacing or
            // punctuation produces a MEDIUM title-drift record.
            if (canonical != null && canonical.canonicalTitle != reg.canonicalTitle) {
                drift += PromptDriftRecord(
                    id = newId(),
                    driftType = DriftType.PROMPT_TITLE_DRIFT,
                    canonicalValue = canonical.canonicalTitle,
                    discoveredValue = reg.canonicalTitle,
                    discoverySource = "prompt_registry",
                    severity = DriftSeverity.MEDIUM,
                    affectedArtifacts = listOf(reg.promptId),
                    affectedExecutives = listOfNotNull(reg.relatedExecutive),
                    affectedDependencies = emptyList(),
                    businessImpact = "Title drift; identity anchored by id",
                    recommendedAction = "Reconcile title drift; do not silently adopt.",
                    responsibleApprover = "operator",
                    resolutionStatus = PromptResolutionStatus.OPEN,
                    evidence = listOf("prompt_registry:${reg.promptId}"),
                )
            }
        }

        // Number collisions among active prompts → BLOCKING
        numberCollisions.forEach { (num, group) ->
            drift += PromptDriftRecord(
                id = newId(),
                driftType = DriftType.PROMPT_NUMBER_DRIFT,
                canonicalValue = "Single active prompt per number",
                discoveredValue = "${group.size} active prompts share number $num",
                discoverySource = "prompt_registry",
                severity = DriftSeverity.BLOCKING,
                affectedArtifacts = group.map { it.promptId },
                affectedExecutives = group.mapNotNull { it.relatedExecutive },
                affectedDependencies = emptyList(),
                businessImpact = "Ambiguous prompt identity",
                recommendedAction = "Resolve duplicate active prompt numbers before execution.",
                responsibleApprover = "operator",
                resolutionStatus = PromptResolutionStatus.OPEN,
                evidence = group.map { it.promptId },
            )
        }

        // The current and next prompt come from the hard-coded execution statuses, never from the
        // repository. As seeded, the first non-COMPLETED entry is Prompt 44 (BLOCKED) at index 30.
        // That makes it current, and index 31 is out of range, so `next` is null.
        val currentIdx = currentIndex()
        // `getOrNull` keeps an out-of-range index from throwing and yields null instead.
        val current = canonicalRegistry.getOrNull(currentIdx)?.toSummary()
        val next = canonicalRegistry.getOrNull(currentIdx + 1)?.toSummary()

        // Rejected records are left out of the count. Every record built above is OPEN, so in
        // practice this counts every BLOCKING record: roadmap drift from next-prompt claims and
        // number collisions.
        val blockingDrift = drift.count { it.severity == DriftSeverity.BLOCKING && it.resolutionStatus != PromptResolutionStatus.REJECTED }

        // Both `canonicalRegistry` and `acceptedRegistry` are filled from the same canonical
        // seeds, so neither reflects registered or discovered data.
        return PromptRoadmapReconciliationReport(
            reportId = newId(),
            canonicalRegistry = canonicalRegistry.map { it.toSummary() },
            roadmap = roadmap,
            currentPrompt = current,
            nextPermittedPrompt = next,
            discoveredArtifacts = discoveredArtifacts,
            drift = drift,
            blockingDrift = blockingDrift,
            acceptedRegistry = canonicalRegistry.map { it.toSummary() },
            timestamp = Clock.System.now(),
            commitSha = commitSha,
        )
    }

    /**
     * HIGH and MEDIUM drift never fail the gate. Only BLOCKING records left in the count do, so a
     * report with ten title-drift records still passes.
     */
    fun passed(report: PromptRoadmapReconciliationReport): Boolean = report.blockingDrift == 0

    /**
     * Returns the path it published to, so callers can reference the written note.
     */
    fun publishReport(
        report: PromptRoadmapReconciliationReport,
        executiveId: String,
    ): String {
        // `Instant.toString()` gives an ISO-8601 UTC string, and cutting it at 'T' leaves the date
        // part. Any two reports from the same UTC day therefore map to the same path.
        val folderPath = "Decisions/Prompt-Gate-${report.timestamp.toString().substringBefore('T')}.md"
        // The Markdown is built before publishing, so a failure while rendering leaves nothing
        // published.
        val body = buildReportMarkdown(report)
        // The executive id is passed straight through to the gateway; this class does not check
        // it.
        obsidian.publish(executiveId, folderPath, body)
        // The path is returned only after `publish` returns, so an exception thrown by the gateway
        // reaches the caller instead of a path.
        return folderPath
    }

    /** Index of the first prompt not yet COMPLETED, or the last entry when all are complete. */
    private fun currentIndex(): Int {
        // `indexOfFirst` returns -1 when every entry is COMPLETED; that case is mapped to the last
        // index below.
        val lastComplete = canonicalRegistry.indexOfFirst { it.executionStatus != PromptExecutionStatus.COMPLETED }
        // With all 31 entries COMPLETED this returns 30, the last entry, so the next prompt is
        // then null.
        return if (lastComplete < 0) canonicalRegistry.size - 1 else lastComplete
    }

    /**
     * Readiness gate and supersession status are fixed at 1 and "canonical" for every seed, since
     * the seed type has no fields for them.
     */
    private fun CanonicalPromptSeed.toSummary() = PromptSummary(
        promptId = promptId,
        promptNumber = promptNumber,
        canonicalTitle = canonicalTitle,
        status = authorityStatus,
        executionStatus = executionStatus,
        productionReadinessGate = 1,
        supersessionStatus = "canonical",
        relatedExecutive = relatedExecutive,
    )

    /**
     * Writes a header block, then the registry table, the current and next prompt, the discovered
     * artifacts, the drift list, and a closing note, in that order.
     */
    private fun buildReportMarkdown(report: PromptRoadmapReconciliationReport): String = buildString {
        appendLine("# Canonical Prompt Authority Gate - Reconciliation Report")
        appendLine()
        appendLine("> Report ID: `${report.reportId}`")
        appendLine("> Timestamp: ${report.timestamp}")
        // The commit line is emitted only when a SHA was passed to `validate`.
        if (report.commitSha != null) appendLine("> Commit: `${report.commitSha}`")
        // The blocking count is printed as stored on the report, so the header matches what
        // `passed` checks.
        appendLine("> Blocking drift: **${report.blockingDrift}**")
        appendLine()
        appendLine("## Canonical Registry")
        appendLine()
        // The table has seven columns, and each row built below must emit the same seven cells.
        appendLine("| # | id | title | category | executive | status | execution |")
        appendLine("|---|----|-------|----------|-----------|--------|-----------|")
        for (c in report.canonicalRegistry) {
            // `PromptSummary` has no category, so it is looked up again in the registry by id and
            // shown as "-" when no seed matches. Cell values are not escaped, so a '|' inside a
            // title would split its cell.
            appendLine("| ${c.promptNumber} | ${c.promptId} | ${c.canonicalTitle} | ${canonicalRegistry.find { it.promptId == c.promptId }?.category ?: "-"} | ${c.relatedExecutive ?: "-"} | ${c.status} | ${c.executionStatus} |")
        }
        appendLine()
        // A null current prompt prints "(none)" instead of leaving the label blank.
        appendLine("**Current canonical prompt:** ${report.currentPrompt?.let { "${it.promptNumber} - ${it.canonicalTitle}" } ?: "(none)"}")
        appendLine()
        // With the seeded registry the next prompt is null, so this line reads "(none)".
        appendLine("**Next permitted prompt:** ${report.nextPermittedPrompt?.let { "${it.promptNumber} - ${it.canonicalTitle}" } ?: "(none)"}")
        appendLine()
        appendLine("## Discovered Artefacts")
        appendLine()
        // An empty artifact list prints an italic placeholder so the section is never blank.
        if (report.discoveredArtifacts.isEmpty()) appendLine("_None._") else {
            for (a in report.discoveredArtifacts) {
                // Every nullable artifact field prints as "?" when absent.
                appendLine("- source: ${a.source}; prompt=${a.promptNumber ?: "?"}; title=${a.title ?: "?"}; claimedNext=${a.claimedNextPrompt ?: "?"}; exec=${a.claimedExecutive ?: "?"}")
            }
        }
        appendLine()
        appendLine("## Drift Detected")
        appendLine()
        // Drift is listed in the order `validate` appended it, one bullet per record.
        if (report.drift.isEmpty()) appendLine("_No drift._") else {
            for (d in report.drift) {
                // Each bullet carries the discovered value, the canonical value and the
                // recommended action on a single line.
                appendLine("- **${d.driftType}** [${d.severity}]: ${d.discoveredValue} (canonical: ${d.canonicalValue}). Action: ${d.recommendedAction}")
            }
        }
        appendLine()
        // This note is a fixed string appended to every report, whatever the registry or drift
        // contains.
        appendLine("> Prompt 27 (ARIA's first real growth objective) and JUNO have not started and are NOT authoritative. ARIA runtime proof (Prompt 26) is in progress. RHYS role drift remains unresolved.")
    }

    /**
     * Random UUIDs make report and drift ids unique per call, so re-running `validate` on the same
     * input gives different ids.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * One entry of the canonical chain. `runtimeProofRequired` is carried on each seed but is not
     * read anywhere in this class.
     */
    data class CanonicalPromptSeed(
        val promptId: String,
        val promptNumber: Int,
        val canonicalTitle: String,
        val category: String,
        val relatedExecutive: String?,
        val runtimeProofRequired: Boolean,
        val executionStatus: PromptExecutionStatus,
        val authorityStatus: PromptAuthorityStatus,
    )
}
