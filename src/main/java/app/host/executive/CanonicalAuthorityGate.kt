/*
 * Checks discovered executive manifests against the fixed roster from CanonicalExecutiveCatalogue
 * and builds an AuthorityReconciliationReport saying which entries match, drift or are unknown.
 * validate does all the matching and holds no state between calls; the roster is its only shared
 * input. passed reads only the report's blocking count. publishReport turns a report into Markdown
 * and sends it through the ObsidianGateway under a path named by date.
 */
package app.host.executive

import app.shared.domain.AuthorityReconciliationReport
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.DiscoveredExecutive
import app.shared.domain.DriftClassification
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * CanonicalAuthorityGate.
 *
 * Prevents hallucinated or drifting executive definitions from entering
 * the system. Validates discovered executive manifests against the
 * Canonical Executive Roster.
 *
 * Every reconciliation run produces an AuthorityReconciliationReport, which
 * can be published to the Obsidian vault.
 *
 * This gate does NOT merge anything. Recommended actions are advisory.
 */
class CanonicalAuthorityGate(
    private val obsidian: ObsidianGateway
) {
    /** The canonical roster. */
    val canonicalRoster: List<CanonicalExecutiveEntry> = CanonicalExecutiveCatalogue.roster

    /**
     * A discovered executive manifest, supplied by the caller.
     */
    data class DiscoveredManifest(
        val id: String,
        val name: String,
        val title: String,
        val department: String,
        val source: String
    )

    /**
     * Validate discovered manifests and vault executives against the
     * canonical roster.
     */
    fun validate(
        discoveredManifests: List<DiscoveredManifest>,
        discoveredVaultExecutives: List<DiscoveredManifest> = emptyList(),
        commitSha: String? = null
    ): AuthorityReconciliationReport {
        /**
         * Duplicates are kept, so the same id found in both lists ends up in one group with
         * several sources.
         */
        val allDiscovered = discoveredManifests + discoveredVaultExecutives

        // Group by lower-cased id.
        val byId = allDiscovered.groupBy { it.id.lowercase() }

        val discovered = mutableListOf<DiscoveredExecutive>()
        val conflicts = mutableListOf<DiscoveredExecutive>()
        val recommendations = mutableListOf<String>()
        val accepted = mutableListOf<CanonicalExecutiveEntry>()

        // Walk canonical roster, checking each for matches and drift.
        for (canonical in canonicalRoster) {
            // A roster entry with no discovered manifest is accepted with no DiscoveredExecutive
            // record, so it never shows as a conflict.
            val discoveredList = byId[canonical.id]
            if (discoveredList.isNullOrEmpty()) {
                // Executive not discovered -- not an error.
                accepted.add(canonical)
                continue
            }
            // Only the first manifest in a group is classified; the rest add just their sources.
            // For example, "CFO" from a manifest and "cfo" from the vault both group under "cfo",
            // and the manifest's title is the one checked.
            val dm = discoveredList.first()
            val classification = classify(canonical, dm)
            // Both drift sentences can be appended together; if neither applies, ifBlank turns the
            // empty text into "Match.".
            val reason = buildString {
                if (dm.title != canonical.title) {
                    append("Title drift: discovered \"${dm.title}\" vs canonical \"${canonical.title}\".")
                }
                if (dm.department.lowercase() != canonical.department.lowercase()) {
                    append("Department drift: discovered \"${dm.department}\" vs canonical \"${canonical.department}\".")
                }
            }.ifBlank { "Match." }

            val d = DiscoveredExecutive(
                canonicalId = canonical.id,
                canonicalTitle = canonical.title,
                discoveredId = dm.id,
                discoveredName = dm.name,
                discoveredTitle = dm.title,
                discoveredDepartment = dm.department,
                sources = discoveredList.map { it.source },
                classification = classification,
                reason = reason
            )
            discovered.add(d)

            // Title and department drift record a conflict and an advisory line but still keep the
            // canonical entry in the accepted roster.
            when (classification) {
                DriftClassification.MATCH -> accepted.add(canonical)
                DriftClassification.TITLE_DRIFT -> {
                    conflicts.add(d)
                    recommendations.add(
                        "Executive ${canonical.id}: discovered title \"${dm.title}\" is drift against canonical \"${canonical.title}\". Recommend reconciliation: do not silently adopt the discovered title; the canonical roster is authoritative."
                    )
                    // still accept the canonical entry
                    accepted.add(canonical)
                }
                DriftClassification.DEPARTMENT_DRIFT -> {
                    conflicts.add(d)
                    recommendations.add(
                        "Executive ${canonical.id}: discovered department \"${dm.department}\" is drift against canonical \"${canonical.department}\". Recommend reconciliation."
                    )
                    accepted.add(canonical)
                }
                DriftClassification.NON_CANONICAL -> {
                    conflicts.add(d)
                    recommendations.add(
                        "Executive ${dm.id} is not in the canonical roster. Reject as non-canonical."
                    )
                }
                DriftClassification.UNKNOWN -> {
                    conflicts.add(d)
                    recommendations.add(
                        "Executive ${dm.id} could not be classified (source ${dm.source})."
                    )
                }
            }
        }

        // Now walk discovered records that do NOT match any canonical id.
        for (dm in allDiscovered) {
            // Second pass: each manifest whose lower-cased id is not in the roster becomes its own
            // record, one per manifest rather than per group, so an unknown id seen twice is
            // reported twice.
            val isInCanonical = canonicalRoster.any { it.id == dm.id.lowercase() }
            if (!isInCanonical) {
                // "(none)" fills the canonical fields because there is no roster entry to copy
                // them from.
                val d = DiscoveredExecutive(
                    canonicalId = "(none)",
                    canonicalTitle = "(none)",
                    discoveredId = dm.id,
                    discoveredName = dm.name,
                    discoveredTitle = dm.title,
                    discoveredDepartment = dm.department,
                    sources = listOf(dm.source),
                    classification = DriftClassification.NON_CANONICAL,
                    reason = "Executive ${dm.id} is not in the canonical roster."
                )
                discovered.add(d)
                conflicts.add(d)
                recommendations.add(
                    "Executive ${dm.id} (source ${dm.source}) is not in the canonical roster. Reject."
                )
            }
        }

        /**
         * Only NON_CANONICAL and UNKNOWN block; drift is counted as a conflict but not as
         * blocking. One title drift plus one unknown id gives 2 conflicts and 1 blocking.
         */
        val blocking = conflicts.count {
            it.classification == DriftClassification.NON_CANONICAL || it.classification == DriftClassification.UNKNOWN
        }

        /**
         * Each call gets a fresh random report id and the current time, so two runs on the same
         * input give different reports.
         */
        return AuthorityReconciliationReport(
            reportId = id(),
            canonicalRoster = canonicalRoster,
            discoveredExecutives = discovered,
            conflicts = conflicts,
            recommendedActions = recommendations,
            acceptedRoster = accepted,
            blockingConflicts = blocking,
            timestamp = Clock.System.now(),
            commitSha = commitSha
        )
    }

    /** True if no blocking conflicts; warnings are fine. */
    fun passed(report: AuthorityReconciliationReport): Boolean = report.blockingConflicts == 0

    /**
     * Publish the report to the Obsidian vault.
     * Writes Decisions/Authority-Gate-<date>.md and returns that path.
     */
    fun publishReport(report: AuthorityReconciliationReport, executiveId: String): String {
        // Instant.toString gives ISO-8601 text in UTC, so the part before 'T' is the calendar
        // date; every report made on the same day maps to the same path.
        val date = report.timestamp.toString().substringBefore('T')
        val path = "Decisions/Authority-Gate-$date.md"
        val body = buildReportMarkdown(report)
        // executiveId is passed straight to the gateway; the report itself does not use it.
        obsidian.publish(executiveId, path, body)
        return path
    }

    /**
     * The id is checked first. Title and department are then trimmed and compared without case,
     * against the canonical values as stored: title " ceo " against "CEO" with the same department
     * gives MATCH.
     */
    private fun classify(canonical: CanonicalExecutiveEntry, dm: DiscoveredManifest): DriftClassification = when {
        dm.id.lowercase() != canonical.id -> DriftClassification.NON_CANONICAL
        dm.title.trim().equals(canonical.title, ignoreCase = true) &&
            dm.department.trim().equals(canonical.department, ignoreCase = true) -> DriftClassification.MATCH

        !dm.title.trim().equals(canonical.title, ignoreCase = true) &&
            dm.department.trim().equals(canonical.department, ignoreCase = true) -> DriftClassification.TITLE_DRIFT

        dm.title.trim().equals(canonical.title, ignoreCase = true) &&
            !dm.department.trim().equals(canonical.department, ignoreCase = true) -> DriftClassification.DEPARTMENT_DRIFT

        else -> DriftClassification.TITLE_DRIFT // both wrong -> flagged as title drift
    }

    /**
     * Field values go into the Markdown table cells unescaped.
     */
    private fun buildReportMarkdown(report: AuthorityReconciliationReport): String = buildString {
        appendLine("# Canonical Authority Gate - Reconciliation Report")
        appendLine()
        appendLine("> Report ID: `${report.reportId}`")
        appendLine("> Timestamp: ${report.timestamp}")
        // The commit line is written only when validate was given a commitSha.
        if (report.commitSha != null) appendLine("> Commit: `${report.commitSha}`")
        appendLine("> Blocking conflicts: **${report.blockingConflicts}**")
        appendLine()
        appendLine("## Canonical Roster")
        appendLine()
        appendLine("| id | name | title | department |")
        appendLine("|----|------|-------|------------|")
        for (c in report.canonicalRoster) {
            appendLine("| ${c.id} | ${c.name} | ${c.title} | ${c.department} |")
        }
        appendLine()
        appendLine("## Discovered Executives")
        appendLine()
        appendLine("| canonical id | discovered id | discovered title | canonical title | classification | reason |")
        appendLine("|--------------|---------------|-------------------|------------------|----------------|--------|")
        for (d in report.discoveredExecutives) {
            appendLine(
                "| ${d.canonicalId} | ${d.discoveredId} | ${d.discoveredTitle} | ${d.canonicalTitle} | ${d.classification} | ${d.reason} |"
            )
        }
        appendLine()
        appendLine("## Conflicts")
        appendLine()
        // An empty conflict list prints a placeholder so the section is never blank.
        if (report.conflicts.isEmpty()) {
            appendLine("_No conflicts._")
        } else {
            for (c in report.conflicts) {
                // A conflict's sources are joined with commas; a grouped match lists every source,
                // while a second-pass record has exactly one.
                appendLine("- **${c.discoveredId}**: ${c.classification} - ${c.reason} (sources: ${c.sources.joinToString(", ")})")
            }
        }
        appendLine()
        appendLine("## Recommended Actions")
        appendLine()
        // An empty list of recommendations prints a placeholder so the section is never blank.
        if (report.recommendedActions.isEmpty()) {
            appendLine("_None._")
        } else {
            for (a in report.recommendedActions) appendLine("- $a")
        }
        appendLine()
        appendLine("## Accepted Roster")
        appendLine()
        appendLine("| id | name | title | department |")
        appendLine("|----|------|-------|------------|")
        for (c in report.acceptedRoster) {
            appendLine("| ${c.id} | ${c.name} | ${c.title} | ${c.department} |")
        }
    }

    /**
     * A random UUID, so report ids are unique but do not sort by time.
     */
    private fun id(): String = UUID.randomUUID().toString()
}
