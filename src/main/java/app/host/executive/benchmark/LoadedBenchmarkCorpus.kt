package app.host.executive.benchmark

/**
 * One parsed corpus plus its integrity findings.
 * [findings] empty means the corpus satisfies the structural integrity rules; any entry
 * invalidates it.
 */
class LoadedBenchmarkCorpus(val corpus: BenchmarkCorpusDto, val sha256: String, val findings: List<String>) {

    val executiveId: String get() = corpus.executiveId

    /** True only when structurally sound ([findings] empty). */
    val valid: Boolean get() = findings.isEmpty()

    /**
     * Review status alone is not enough; a corpus with any finding never counts as reviewed.
     */
    val independentlyReviewed: Boolean
        get() = corpus.authorship.reviewStatus == "INDEPENDENTLY_REVIEWED" && valid

    /** The corpus's declared split, parsed from its wire name; throws
     * [IllegalArgumentException] for an unknown split. */
    val split: BenchmarkSplit
        get() = BenchmarkSplit.entries.firstOrNull { it.name == corpus.split }
            ?: throw IllegalArgumentException("unknown benchmark split ${corpus.split}")

    fun requireValid(): LoadedBenchmarkCorpus {
        // Only the first five findings go into the message to keep it bounded; throws
        // IllegalStateException.
        check(valid) { "benchmark corpus ${corpus.executiveId} is invalid: ${findings.take(5).joinToString("; ")}" }
        return this
    }
}
