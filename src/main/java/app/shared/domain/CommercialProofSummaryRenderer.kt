/*
 * Recomputes each commercial proof gate's status from its stored row rather than trusting the
 * stored status, then totals and prints the result. build walks the canonical gate ids from
 * CommercialProofDefinitions, then any extra stored ids. A memoised recursive summarise decides
 * each gate from its row, from classifyEvidence and from the recomputed status of its
 * prerequisites. render only formats a summary that build has already produced.
 */
package app.shared.domain

import kotlinx.datetime.Instant

/**
 * Builds and renders the commercial proof summary. A gate is PROVEN only when its stored row is
 * PROVEN, carries a non-blank evidence chain classified as external runtime evidence, names a
 * verification authority and time, has no failure or revocation, and every prerequisite is
 * itself PROVEN in the same summary.
 */
object CommercialProofSummaryRenderer {

    /**
     * Test markers match anywhere in a ref, so "external:mock:x" is still test evidence.
     */
    private val testMarkers = listOf("synthetic", "test:", "fixture", "mock:", "stub:", "shadow:", "sample:")
    private val controlledPrefixes = listOf("controlled-runtime:", "controlled:", "simulation:")
    private val externalPrefixes = listOf("evidence:", "external:", "customer:", "provider:", "bank:", "invoice:", "contract:")

    /** The weakest class among the refs; an unrecognised ref counts as controlled runtime, never external. */
    fun classifyEvidence(evidenceRefs: List<String>): EvidenceClass {
        // Refs are trimmed and lowercased before matching, so "  Invoice:9 " counts as
        // "invoice:9".
        val refs = evidenceRefs.map { it.trim().lowercase() }
        // One blank entry is enough to make the whole list EVIDENCE_NONE.
        if (refs.isEmpty() || refs.any { it.isEmpty() }) return EvidenceClass.EVIDENCE_NONE
        // The checks run from weakest to strongest. One test ref makes the whole list TEST, even
        // when the other refs are external.
        if (refs.any { r -> testMarkers.any { r.contains(it) } }) return EvidenceClass.EVIDENCE_TEST
        if (refs.any { r -> controlledPrefixes.any { r.startsWith(it) } }) return EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME
        // Example: ["evidence:a", "invoice:b"] gives EXTERNAL_RUNTIME, while ["evidence:a",
        // "note:b"] falls through to CONTROLLED_RUNTIME.
        return if (refs.all { r -> externalPrefixes.any { r.startsWith(it) } }) EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME
        else EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME
    }

    fun build(gates: List<CommercialProofGate>, traceId: String, now: Instant): CommercialProofSummary {
        // If two rows share a gateId, associateBy keeps the last one.
        val stored = gates.associateBy { it.gateId }
        // Canonical ids come first, in their defined order, followed by stored ids the definitions
        // do not know, in row order.
        val ids = CommercialProofDefinitions.gateIds + gates.map { it.gateId }.filterNot { it in CommercialProofDefinitions.gateIds }
        // Each gate is cached here, so a shared prerequisite is computed once and reports the same
        // result everywhere.
        val memo = mutableMapOf<String, CommercialProofSummary.GateSummary>()

        // visiting is the chain of gates being evaluated above this call. For example, if A
        // requires B and B requires A, B sees A in visiting, so B is NOT_PROVEN and then A is as
        // well.
        fun summarise(gateId: String, visiting: Set<String>): CommercialProofSummary.GateSummary = memo.getOrPut(gateId) {
            val row = stored[gateId]
            // The description is taken from the row, then from the definition, and finally falls
            // back to the gate id when no definition exists.
            val description = row?.description
                ?: runCatching { CommercialProofDefinitions.definition(gateId).description }.getOrDefault(gateId)
            // Only canonical ids can reach this branch, because extra ids come from rows.
            if (row == null) {
                return@getOrPut CommercialProofSummary.GateSummary(gateId, description, CommercialProofSummaryStatus.MISSING,
                    EvidenceClass.EVIDENCE_NONE, emptyList(), null, null, rowPresent = false, reason = "no stored gate row")
            }
            val evidenceClass = classifyEvidence(row.evidenceRefs)
            // Prerequisites come from the canonical definition when there is one, not from the row.
            val prerequisites = runCatching { CommercialProofDefinitions.definition(gateId).prerequisites }.getOrDefault(row.prerequisites)
            // Prerequisites are evaluated even when this row already fails, so they are also
            // cached.
            val unmet = prerequisites.filter { p ->
                p in visiting || summarise(p, visiting + gateId).status != CommercialProofSummaryStatus.PROVEN
            }
            val reason = when {
                row.status == CommercialProofStatus.REVOKED -> "revoked: ${row.revocationReason.orEmpty()}"
                row.status != CommercialProofStatus.PROVEN -> "stored status ${row.status}"
                row.evidenceRefs.isEmpty() -> "no evidence"
                evidenceClass != EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME -> "evidence class $evidenceClass is not external runtime evidence"
                row.verificationAuthority.isNullOrBlank() -> "no verification authority"
                row.provenAt == null -> "no verification time"
                // A row stored as PROVEN still fails if it carries any non-blank failure or
                // revocation text.
                !row.failureReason.isNullOrBlank() -> "failure recorded: ${row.failureReason}"
                !row.revocationReason.isNullOrBlank() -> "revocation recorded: ${row.revocationReason}"
                unmet.isNotEmpty() -> "prerequisites not PROVEN: $unmet"
                else -> null
            }
            // A stored PROVEN row that fails any check becomes NOT_PROVEN.
            val status = when {
                reason == null -> CommercialProofSummaryStatus.PROVEN
                row.status == CommercialProofStatus.REVOKED -> CommercialProofSummaryStatus.REVOKED
                else -> CommercialProofSummaryStatus.NOT_PROVEN
            }
            // The evidence refs are stored as given, not in the trimmed and lowercased form used
            // for classification.
            CommercialProofSummary.GateSummary(gateId, description, status, evidenceClass, row.evidenceRefs,
                row.verificationAuthority, row.provenAt, rowPresent = true, reason = reason)
        }

        val summaries = ids.map { summarise(it, emptySet()) }
        // notProvenCount below includes the MISSING and REVOKED gates.
        val proven = summaries.count { it.status == CommercialProofSummaryStatus.PROVEN }
        // allDefinedGatesPresent only checks that rows exist; it does not check that they are
        // proven.
        return CommercialProofSummary(
            traceId = traceId,
            generatedAt = now,
            gates = summaries,
            provenCount = proven,
            notProvenCount = summaries.size - proven,
            allDefinedGatesPresent = CommercialProofDefinitions.gateIds.all { it in stored },
        )
    }

    /** Plain-text rendering, one line per gate. */
    fun render(summary: CommercialProofSummary): String = buildString {
        appendLine("Commercial proof summary ${summary.traceId} at ${summary.generatedAt}")
        for (g in summary.gates) {
            append("${g.gateId} ${g.status} [${g.evidenceClass}] ${g.description}")
            // Only gates that are not PROVEN have a reason to print.
            if (g.reason != null) append(" - ${g.reason}")
            appendLine()
        }
        appendLine("PROVEN ${summary.provenCount} / NOT PROVEN ${summary.notProvenCount}; all defined gates present: ${summary.allDefinedGatesPresent}")
    }
}
