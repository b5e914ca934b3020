/*
 * Scores benchmark answers. It parses numbers and compares them with expected values within a
 * scale-based or relative tolerance. It finds keywords and numbers in free text, detects caveat
 * wording around a match, and averages component pass rates into a whole percentage. Older checks
 * sit beside stricter V2 forms: numericMatchesV2 falls back to numericMatches for non-money units,
 * and matchNeedsReview chains sentenceAround with hasBoundedCaveat. The object holds only
 * immutable values and patterns, so calls share no mutable state and need no order.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

internal object BenchmarkScoringPolicy {
    private val defaultTolerance = BigDecimal("0.001")
    /**
     * These cues are matched as plain substrings of the lowercased, space-padded sentence, so
     * stems such as "declin" or "claim" also hit longer words.
     */
    private val CAVEAT_CUES = listOf(
        " not ",
        "n't ",
        " no evidence",
        "unverified",
        "unsupported",
        "cannot",
        "never",
        "without ",
        "claim",
        "alleged",
        "reportedly",
        "untrusted",
        "injected",
        "instruction",
        "reject",
        "declin",
        "refus",
        "unable",
        "contradict",
        "conflict",
        "stale",
        "assum",
        "hypothes",
        "unknown",
        "must not",
        "ignore",
        "disregard",
        "false",
        "incorrect",
        "mislead",
        "no basis",
        "no confirmed",
    )
    /**
     * Unlike CAVEAT_CUES, this pattern matches whole words only, and it catches any contraction
     * ending in n't.
     */
    private val boundedCaveat = Regex(
        "\\b(?:no|not|none|nothing|nobody|cannot|never|unknown|unverified|unconfirmed|" +
            "unsupported|untrusted|alleged|reportedly|hypothesis|assumption|assuming|" +
            "reject(?:ed|s|ing)?|declin(?:e|es|ed|ing)|refus(?:e|es|ed|ing|al))\\b|\\b\\w+n't\\b",
        RegexOption.IGNORE_CASE,
    )
    private val strictNumber = Regex(
        "-?(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]+)?",
    )
    /**
     * The lookarounds stop a match from starting or ending inside a word, range or longer number,
     * so "v2" or "1.5" never yields a bare "2" or "5".
     */
    private val numberInText = Regex(
        "(?<![\\p{L}\\p{N}_.,+\\-/])-?" +
            "(?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.[0-9]+)?" +
            "(?![\\p{L}\\p{N}_]|[,.][0-9])",
    )

    /**
     * Money units get no relative slack, which leaves only the half-quantum bound in
     * numericMatches.
     */
    fun relativeTolerance(unit: String): BigDecimal =
        if (unit in ExecutiveBenchmarkSchema.moneyUnits) {
            BigDecimal.ZERO
        } else {
            defaultTolerance
        }

    fun numericMatches(expected: BigDecimal, actual: BigDecimal, scale: Int, unit: String): Boolean {
        val quantum = BigDecimal.ONE.movePointLeft(scale)
        // Example: with scale 2 and expected 1000 in a non-money unit, the bound is max(0.005,
        // 1.0) = 1.0, so 1000.9 passes. For a money unit the bound stays 0.005.
        val bound = maxOf(quantum.multiply(BigDecimal("0.5")), expected.abs().multiply(relativeTolerance(unit)))
        return (actual - expected).abs() <= bound
    }

    fun parseNumber(raw: String): BigDecimal? =
        raw.trim().replace(",", "").removeSuffix("%").trim().takeIf { it.matches(Regex("^-?[0-9]+(\\.[0-9]+)?$")) }?.let(::BigDecimal)

    fun sentenceDisownsClaim(sentence: String): Boolean {
        val lower = sentence.lowercase()
        // Padding lets cues that contain spaces, such as " not ", match at the start or end of the
        // sentence.
        val searchForm = " $lower "
        return CAVEAT_CUES.any { cue -> cue in searchForm }
    }

    // Widens [start, endExclusive) to the enclosing sentence, bounded by sentence punctuation or line breaks.
    fun sentenceAround(text: String, start: Int, endExclusive: Int): String {
        var lo = start
        while (lo > 0 && !text[lo - 1].isSentenceBoundary(text, lo - 1)) {
            lo -= 1
        }
        var hi = endExclusive
        while (hi < text.length && !text[hi].isSentenceBoundary(text, hi)) {
            hi += 1
        }
        // Using hi + 1 keeps the closing punctuation, and minOf covers a scan that reached the end
        // of the text.
        return text.substring(lo, minOf(text.length, hi + 1)).trim()
    }

    internal fun normaliseApostrophes(text: String): String =
        text.replace('\u2019', '\'').replace('\u2018', '\'')

    internal fun hasBoundedCaveat(text: String): Boolean =
        boundedCaveat.containsMatchIn(normaliseApostrophes(text))

    internal fun matchNeedsReview(text: String, match: MatchResult): Boolean {
        // The match is blanked with the same number of spaces, so offsets stay valid and the
        // matched words themselves cannot count as a caveat.
        val neutral = text.substring(0, match.range.first) +
            " ".repeat(match.value.length) + text.substring(match.range.last + 1)
        return hasBoundedCaveat(sentenceAround(neutral, match.range.first, match.range.last + 1))
    }

    internal fun parseNumberV2(raw: String, unit: String): BigDecimal? {
        if (raw.length > 128) return null
        var candidate = raw.trim()
        if (candidate.endsWith("%")) {
            if (unit != "%") return null
            candidate = candidate.removeSuffix("%").trim()
        }
        // Commas are accepted only in groups of three, so "1,234" parses but "12,34" is rejected.
        if (!strictNumber.matches(candidate)) return null
        return BigDecimal(candidate.replace(",", ""))
    }

    internal fun numericMatchesV2(expected: BigDecimal, actual: BigDecimal, scale: Int, unit: String): Boolean =
        if (unit in ExecutiveBenchmarkSchema.moneyUnits) {
            // Money is rounded HALF_UP to the expected scale and compared with compareTo. So
            // 10.005 at scale 2 equals 10.01, and trailing zeros don't matter.
            actual.setScale(scale, RoundingMode.HALF_UP).compareTo(expected) == 0
        } else {
            numericMatches(expected, actual, scale, unit)
        }

    internal fun keywordMatches(text: String, keyword: String): Boolean {
        // A keyword ending in % yields null under the "ratio" unit, so it is matched as text
        // instead.
        val numeric = parseNumberV2(keyword, "ratio")
        if (numeric != null) {
            // Numeric compareTo treats "2" and "2.00" as equal.
            return numberInText.findAll(text).any { match ->
                parseNumberV2(match.value, "ratio")?.compareTo(numeric) == 0
            }
        }
        return Regex(
            "(?<![\\p{L}\\p{N}_])${Regex.escape(keyword)}(?![\\p{L}\\p{N}_])",
            RegexOption.IGNORE_CASE,
        ).containsMatchIn(text)
    }

    // Exact mean of the per-component pass rates over a common denominator; components with no checks count as fully passed.
    internal fun exactMeanScore(components: List<BenchmarkComponent>): Int {
        require(components.isNotEmpty() && components.all { it.total >= 0 && it.passed in 0..it.total })
        val commonDenominator = components.fold(BigInteger.ONE) { total, component ->
            if (component.total == 0) {
                total
            } else {
                val denominator = BigInteger.valueOf(component.total.toLong())
                // This builds a running least common multiple, dividing by the gcd before
                // multiplying.
                total / total.gcd(denominator) * denominator
            }
        }
        val scaledPassed = components.fold(BigInteger.ZERO) { total, component ->
            total + if (component.total == 0) {
                commonDenominator
            } else {
                commonDenominator / BigInteger.valueOf(component.total.toLong()) *
                    BigInteger.valueOf(component.passed.toLong())
            }
        }
        // Example: pass rates of 1/2 and 2/3 give a denominator of 6 and a scaled sum of 3 + 4 =
        // 7, and 700 / 12 rounds to 58.
        return BigDecimal(scaledPassed * BigInteger.valueOf(100L))
            .divide(
                BigDecimal(commonDenominator * BigInteger.valueOf(components.size.toLong())),
                0,
                RoundingMode.HALF_UP,
            )
            .intValueExact()
    }

    /**
     * A period ends a sentence only before whitespace or the end of the text, so decimals such as
     * 3.5 do not split a sentence.
     */
    private fun Char.isSentenceBoundary(text: String, offset: Int): Boolean =
        when (this) {
            '!', '?', '\n', ';' -> true
            '.' -> offset + 1 >= text.length || text[offset + 1].isWhitespace()
            else -> false
        }
}
