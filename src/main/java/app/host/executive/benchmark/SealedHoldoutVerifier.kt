/*
 * Opens a sealed holdout corpus at most once per candidate version. The bytes must match the
 * committed hash, the ledger must hold no earlier opening, and the parsed corpus must agree with
 * the commitment. The ledger entry is appended only after every check passes.
 */
package app.host.executive.benchmark

class SealedHoldoutVerifier(
    private val commitments: SealedHoldoutCommitments,
    private val ledger: HoldoutUsageLedger,
) {
    fun open(
        executiveId: String,
        bytes: ByteArray,
        candidateVersion: String,
        requester: String,
        openedAt: String,
    ): SealedHoldoutOpening {
        // Blank values throw IllegalArgumentException; the later checks throw
        // IllegalStateException.
        require(candidateVersion.isNotBlank() && requester.isNotBlank()) {
            "candidateVersion and requester are required"
        }
        val commitment = commitments.commitments.firstOrNull { it.executiveId == executiveId }
            ?: error("no sealed holdout commitment exists for $executiveId")
        val actual = BenchmarkCorpusLoader.sha256Hex(bytes)
        check(actual == commitment.sha256) {
            "holdout bytes for $executiveId do not match the sealed commitment"
        }
        // A repeat opening is matched on executive, candidate version and hash, so a different
        // requester still counts as a repeat.
        check(ledger.entries().none {
            it.executiveId == executiveId &&
                it.candidateVersion == candidateVersion &&
                it.corpusSha256 == actual
        }) { "candidate version $candidateVersion has already opened the $executiveId holdout" }

        val corpus = BenchmarkCorpusLoader.parse(
            raw = String(bytes, Charsets.UTF_8),
            minimumScenarios = commitment.scenarioCount,
            minimumPerCategory = 1,
        ).requireValid()
        check(corpus.split == BenchmarkSplit.HOLDOUT) {
            "the sealed corpus for $executiveId is not a HOLDOUT corpus"
        }
        check(corpus.executiveId == executiveId) {
            "the sealed corpus is for ${corpus.executiveId}, not $executiveId"
        }
        // Parsing enforced only a minimum; this requires exactly the committed count.
        check(corpus.corpus.scenarios.size == commitment.scenarioCount) {
            "scenario count differs from the sealed commitment"
        }

        // Appended last, so any failed check leaves no ledger record.
        ledger.append(
            HoldoutUsageEntry(
                executiveId = executiveId,
                candidateVersion = candidateVersion,
                corpusSha256 = actual,
                requester = requester,
                openedAt = openedAt,
            ),
        )
        return SealedHoldoutOpening(corpus, SealedHoldoutAccess(executiveId, actual, candidateVersion))
    }
}
