package app.host.executive.benchmark

/**
 * Holdout shape guard: a holdout scenario must not duplicate or closely resemble any
 * development scenario, in the same executive or across executives.
 *
 * Similarity is a deterministic token-shingle Jaccard overlap over the scenario's founder
 * question, company context and evidence statements.
 */
public object HoldoutOverlapGuard {

    /** Any *two* scenarios at or above this shingle-Jaccard overlap fail the holdout. */
    public const val SIMILARITY_LIMIT: Double = 0.70

    /**
     * Lowercases, turns every run of non-alphanumeric characters into one space, and drops
     * empties, so "Q3 Plan!" and "q3  plan" both give [q3, plan].
     */
    private fun tokens(text: String): List<String> =
        text.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim().split(' ').filter(String::isNotEmpty)

    private fun shingles(scenario: BenchmarkScenarioDto): Set<String> {
        val words = tokens(
            buildString {
                append(scenario.founderQuestion)
                append(' ')
                append(scenario.companyContext)
                scenario.evidence.forEach { append(' '); append(it.statement) }
            },
        )
        // Texts shorter than one shingle collapse into a single set entry.
        return if (words.size < 3) {
            setOf(words.joinToString(" "))
        } else {
            // Three-word windows: four words "a b c d" give the shingles "a b c" and "b c d".
            words.windowed(3).map { it.joinToString(" ") }.toSet()
        }
    }

    /** Shingle-Jaccard overlap in `[0, 1]` between two scenarios. */
    public fun similarity(a: BenchmarkScenarioDto, b: BenchmarkScenarioDto): Double {
        val sa = shingles(a)
        val sb = shingles(b)
        val union = sa union sb
        // Unreachable in practice since shingles always returns one entry, but it keeps the
        // division from being 0/0.
        if (union.isEmpty()) {
            return 0.0
        }
        // Example: 7 shared shingles out of a union of 10 gives 0.70, which meets the limit.
        return (sa intersect sb).size.toDouble() / union.size
    }

    /**
     * @return one finding per holdout/development scenario pair whose title or founder
     *   question matches token for token, or whose shingles reach [SIMILARITY_LIMIT]
     *   overlap, across all development corpora. Empty when the holdout is disjoint from
     *   development. Exact title and founder-question matches are checked first, so such a
     *   pair is reported as a match rather than as a similarity score.
     */
    public fun findings(holdout: BenchmarkCorpusDto, development: List<BenchmarkCorpusDto>): List<String> {
        val result = mutableListOf<String>()
        // Development scenarios are paired with their corpus's executive so findings from other
        // executives name which one they came from.
        val devScenarios = development.flatMap { corpus ->
            corpus.scenarios.map { corpus.executiveId to it }
        }
        for (held in holdout.scenarios) {
            val title = tokens(held.title)
            val question = tokens(held.founderQuestion)
            for ((executive, dev) in devScenarios) {
                if (tokens(dev.title) == title) {
                    result.add("${held.id}: same title as $executive ${dev.id}")
                    // At most one finding per pair; later checks are skipped once a match is
                    // reported.
                    continue
                }
                if (tokens(dev.founderQuestion) == question) {
                    result.add("${held.id}: same founder question as $executive ${dev.id}")
                    continue
                }
                val score = similarity(held, dev)
                // The comparison is inclusive, so a score of exactly 0.70 is reported.
                if (score >= SIMILARITY_LIMIT) {
                    result.add("${held.id}: ${"%.2f".format(score)} similar to $executive ${dev.id}")
                }
            }
        }
        return result
    }
}
