/*
 * Combines the executive-roster gate and the prompt-roadmap gate into one readiness verdict, and
 * can publish that verdict as a Markdown note through the Obsidian gateway. validate runs both
 * gates on the discovered inputs and checks that the current prompt has the expected number. It
 * also rejects artifacts that claim a different next prompt, then gathers blocker and evidence
 * lines. publishResult is a separate step that takes a result from validate and writes it. The
 * class keeps no state between calls.
 */
package app.host.executive

import app.host.executive.CanonicalAuthorityGate.DiscoveredManifest
import app.shared.domain.CompanyRealityGateResult
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DriftClassification
import kotlinx.datetime.Clock

/**
 * expectedCurrentPromptNumber decides which prompt must be current for readiness, and it also
 * builds the fallback label used when no current prompt is found.
 */
class CompanyRealityGate(
    private val executiveGate: CanonicalAuthorityGate,
    private val promptGate: PromptAuthorityGate,
    private val obsidian: ObsidianGateway,
    private val expectedCurrentPromptNumber: Int = 17,
) {
    fun validate(
        discoveredManifests: List<DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        commitSha: String? = null,
    ): CompanyRealityGateResult {
        val execReport =
            executiveGate.validate(
                discoveredManifests = discoveredManifests,
                discoveredVaultExecutives = discoveredVaultExecutives,
                commitSha = commitSha,
            )
        val promptReport =
            promptGate.validate(
                discoveredArtifacts = discoveredPromptArtifacts,
                commitSha = commitSha,
            )

        val execPassed = executiveGate.passed(execReport)
        val promptPassed = promptGate.passed(promptReport)

        // If the prompt gate finds no current prompt, the number is null and never equals the
        // expected one, so readiness fails. With the default of 17, the label then falls back to
        // p17-current.
        val currentPromptNumber = promptReport.currentPrompt?.promptNumber
        val currentPromptLabel = promptReport.currentPrompt?.promptId ?: "p$expectedCurrentPromptNumber-current"
        val currentPromptIsExpected = currentPromptNumber == expectedCurrentPromptNumber

        // This is null when no next prompt is permitted, and evidence then shows it as (none).
        val nextPermittedLabel = promptReport.nextPermittedPrompt?.promptId

        // Sequence drift rejection
        val rejectedNext =
            buildList {
                for (art in discoveredPromptArtifacts) {
                    // Artifacts that make no next-prompt claim are skipped.
                    val claimed = art.claimedNextPrompt ?: continue
                    // Any claim other than the permitted number is rejected. For example, with 18
                    // permitted, a claim of 19 is rejected. When nothing is permitted, every claim
                    // is rejected, because a non-null claim never equals null.
                    if (claimed != promptReport.nextPermittedPrompt?.promptNumber) {
                        add("Prompt $claimed claimed as next by ${art.source} - rejected as sequence drift")
                    }
                }
            }

        // RHYS drift counts as preserved when RHYS has a title-drift conflict or is absent from discovery.
        val rhysDriftPreserved =
            execReport.conflicts.any {
                // This is a case-sensitive match on the literal id rhys. The flag feeds evidence
                // and the result but plays no part in readiness.
                it.canonicalId == "rhys" && it.classification == DriftClassification.TITLE_DRIFT
            } || execReport.discoveredExecutives.none { it.canonicalId == "rhys" }

        // Each failed check adds one line and each rejected claim adds its own, so blockers is
        // empty exactly when ready is true.
        val blockers =
            buildList {
                if (!execPassed) add("Executive authority gate failed: ${execReport.blockingConflicts} blocking conflict(s)")
                if (!promptPassed) add("Prompt authority gate failed: ${promptReport.blockingDrift} blocking drift item(s)")
                if (!currentPromptIsExpected) add("Current canonical prompt is not Prompt $expectedCurrentPromptNumber (discovered: $currentPromptNumber)")
                if (rejectedNext.isNotEmpty()) addAll(rejectedNext)
            }

        // Evidence always has four lines, plus a fifth when RHYS drift is preserved. A missing
        // current prompt number is printed as null.
        val evidence =
            buildList {
                add("Executive gate: ${if (execPassed) "PASSED" else "FAILED"} (${execReport.acceptedRoster.size} accepted, ${execReport.blockingConflicts} blocking)")
                add("Prompt gate: ${if (promptPassed) "PASSED" else "FAILED"} (${promptReport.acceptedRegistry.size} accepted, ${promptReport.blockingDrift} blocking)")
                add("Current prompt: $currentPromptLabel ($currentPromptNumber)")
                add("Next permitted: ${nextPermittedLabel ?: "(none)"}")
                if (rhysDriftPreserved) add("RHYS role drift preserved (not auto-corrected)")
            }

        val ready = execPassed && promptPassed && currentPromptIsExpected && rejectedNext.isEmpty()

        return CompanyRealityGateResult(
            executiveGatePassed = execPassed,
            promptGatePassed = promptPassed,
            readyToBeginDiscovery = ready,
            currentPrompt = currentPromptLabel,
            nextPermittedPrompt = nextPermittedLabel,
            rhysDriftPreserved = rhysDriftPreserved,
            rejectedNextPrompt = rejectedNext,
            evidence = evidence,
            blockers = blockers,
        )
    }

    /**
     * This reads the stored flag and does not run the gates again.
     */
    fun passed(result: CompanyRealityGateResult): Boolean = result.readyToBeginDiscovery

    fun publishResult(result: CompanyRealityGateResult): String {
        // Keeps only the date part of the ISO-8601 UTC instant, so publishes made on the same UTC
        // day build the same path.
        val timestamp = Clock.System.now().toString().substringBefore('T')
        val path = "Decisions/Company-Reality-Gate-$timestamp.md"
        // The path is returned after publish so the caller can locate the note.
        obsidian.publish("colter", path, buildResultMarkdown(result))
        return path
    }

    /**
     * Renders a two-row gate table, then rejected claims, evidence and blockers. An empty
     * rejected-claim list or an empty blocker list prints _None._ instead.
     */
    private fun buildResultMarkdown(result: CompanyRealityGateResult) =
        buildString {
            appendLine("# Company Reality Gate - Dual Authority Gate Result")
            appendLine()
            // The clock is read a second time here, so this header can differ slightly from the
            // instant used for the file name.
            appendLine("> Timestamp: ${Clock.System.now()}")
            appendLine("> Ready to begin discovery: **${result.readyToBeginDiscovery}**")
            appendLine()
            appendLine("## Gate Results")
            appendLine()
            appendLine("| Gate | Result |")
            appendLine("|------|--------|")
            appendLine("| A - Executive roster | ${if (result.executiveGatePassed) "PASSED" else "FAILED"} |")
            appendLine("| B - Prompt roadmap | ${if (result.promptGatePassed) "PASSED" else "FAILED"} |")
            appendLine()
            appendLine("**Current canonical prompt:** `${result.currentPrompt}`")
            appendLine()
            appendLine("**Next permitted prompt:** `${result.nextPermittedPrompt ?: "(none - approval required)"}`")
            appendLine()
            appendLine("**RHYS role drift preserved:** ${result.rhysDriftPreserved} (not auto-corrected)")
            appendLine()
            appendLine("## Rejected Next-Prompt Claims (Sequence Drift)")
            appendLine()
            if (result.rejectedNextPrompt.isEmpty()) {
                appendLine("_None._")
            } else {
                result.rejectedNextPrompt.forEach { appendLine("- $it") }
            }
            appendLine()
            appendLine("## Evidence")
            appendLine()
            result.evidence.forEach { appendLine("- $it") }
            appendLine()
            appendLine("## Blockers")
            appendLine()
            if (result.blockers.isEmpty()) {
                appendLine("_None._")
            } else {
                result.blockers.forEach { appendLine("- $it") }
            }
        }
}
