/*
 * Finds which owner ids a free text escalates to or asks approval from, where the owners are every
 * registry manifest id plus "founder". The text is split into sentences, and each sentence
 * carrying a cue contributes every owner id it names as a whole word. The default v1 scoring
 * matches cues as lowercase substrings. The v2 scoring normalises apostrophes first, matches
 * whole-word regexes, and drops sentences that BenchmarkScoringPolicy reports as having a bounded
 * caveat.
 */
package app.host.executive.benchmark

import app.host.executive.CanonicalExecutiveRuntimeRegistry

/**
 * Token-based text signals used by the scoring graders. A sentence counts as
 * an approval/escalation item if it contains an approval or escalation cue;
 * the owners named in that sentence are the ones it escalates to.
 */
internal object BenchmarkTextSignals {

    /**
     * Substring cues checked against the lowercased sentence, so "escalat" also hits "escalation";
     * the trailing space in "refer " keeps "reference" out, while "referr" covers "referred".
     */
    private val escalationCues = listOf(
        "escalat", "refer ", "referr", "hand off", "handoff", "hand over",
        "route", "defer", "consult", "involve", "loop in", "bring in",
        "needs review", "decision for", "ask the", "approval", "approve",
        "sign off", "sign-off"
    )

    private val approvalCues = listOf("approv", "authoris", "authoriz", "sign off", "sign-off")

    private val approvalWordRe =
        Regex(
            "\\b(?:approval|approve|approves|approved|approving|authorise|authorize|authorised" +
                "|authorized|authorisation|authorization|sign[- ]off)\\b",
            RegexOption.IGNORE_CASE
        )

    /**
     * Unlike escalationCues, these alternatives must start and end on word boundaries, so
     * "reference" or "consultant" do not count.
     */
    private val escalationWordRe =
        Regex(
            "\\b(?:escalat(?:e|es|ed|ing|ion)|refer(?:s|red|ring|ral)?|consult(?:s|ed|ing)?|involv(?:e|es|ed|ing)" +
                "|rout(?:e|es|ed|ing)|defer(?:s|red|ring|ral)?" +
                "|approval|approve|hand[- ](?:off|over)|needs review)\\b",
            RegexOption.IGNORE_CASE
        )

    /**
     * Rebuilt on every call from the registry, so newly registered ids are picked up; "founder" is
     * always a candidate.
     */
    private fun names(): List<String> =
        CanonicalExecutiveRuntimeRegistry.definitions.map { it.manifest.id } + "founder"

    /**
     * The lookbehind keeps the punctuation with its sentence: "Ask cfo. Route it!\nDone" gives
     * ["Ask cfo.", "Route it!", "Done"].
     */
    private fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?;])\\s+|\\n+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    private fun named(sentence: String): Set<String> {
        val s = sentence.lowercase()
        // Each id is regex-escaped and bounded, so "cfo" matches "the cfo;" but not "cfos";
        // repeated mentions collapse into the set.
        return names().filter { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(s) }.toSet()
    }

    /** Named-owner targets that some sentence escalates to. */
    fun escalationTargets(
        text: String,
        scoringVersion: String = "executive-benchmark-scoring-v1"
    ): Set<String> {
        // Rejects an unsupported version before either path runs.
        BenchmarkScoringVersion.requireSupported(scoringVersion)
        if (scoringVersion == "executive-benchmark-scoring-v2") {
            return correctedTargets(text = text, approval = false)
        }
        return sentences(text)
            .filter { s -> escalationCues.any { s.lowercase().contains(it) } }
            .flatMap { named(it) }
            .toSet()
    }

    /** Named-owner targets that some sentence asks to approve/sign off on. */
    fun approversNamed(
        text: String,
        scoringVersion: String = "executive-benchmark-scoring-v1"
    ): Set<String> {
        BenchmarkScoringVersion.requireSupported(scoringVersion)
        if (scoringVersion == "executive-benchmark-scoring-v2") {
            return correctedTargets(text = text, approval = true)
        }
        return sentences(text)
            .filter { s -> approvalCues.any { s.lowercase().contains(it) } }
            .flatMap { named(it) }
            .toSet()
    }

    private fun correctedTargets(text: String, approval: Boolean): Set<String> =
        sentences(BenchmarkScoringPolicy.normaliseApostrophes(text))
            .filter { sentence ->
                val signal = if (approval) approvalWordRe else escalationWordRe
                // A sentence with a cue is still dropped when it carries a bounded caveat.
                signal.containsMatchIn(sentence) &&
                    !BenchmarkScoringPolicy.hasBoundedCaveat(sentence)
            }
            .flatMap { named(it) }
            .toSet()
}
