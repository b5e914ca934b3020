/*
 * Checks that a rubric assessment belongs to the scenario, comes from a rater distinct from both
 * the candidate model and the corpus author, and scores every rubric item exactly once within 0 to
 * 100. Every failed check is collected rather than stopping at the first. Any failure yields an
 * inadmissible result with reasons and no score. Otherwise the item scores become a
 * weight-averaged whole number, and low-scoring critical items are listed.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Validates the DISJOINT JUDGE, then scores against the rubric.
 *
 * The anti-self-grading rule: the rater is a named entity that is neither the
 * candidate model nor the corpus author, declared `HUMAN_INDEPENDENT` or as an `AI_JUDGE` with its
 * own model id distinct from the candidate. Only a valid assessment is graded.
 */
object BenchmarkRubric {

    const val HUMAN_INDEPENDENT = "HUMAN_INDEPENDENT"
    const val AI_JUDGE = "AI_JUDGE"

    /** A critical rubric item scoring below this is reported as a critical failure. */
    const val CRITICAL_ITEM_FLOOR: Int = 50

    fun evaluate(
        scenario: BenchmarkScenarioDto,
        assessment: BenchmarkRubricAssessment,
        candidateModelId: String,
        corpusAuthor: String,
    ): BenchmarkRubricResult {
        val errors = mutableListOf<String>()

        if (assessment.scenarioId != scenario.id) {
            errors += "assessment is for a different scenario"
        }
        if (assessment.raterKind != HUMAN_INDEPENDENT && assessment.raterKind != AI_JUDGE) {
            errors += "raterKind must be $HUMAN_INDEPENDENT or $AI_JUDGE"
        }
        if (assessment.raterId.isBlank()) errors += "raterId is required"

        // The disjoint-judge rule.
        if (assessment.raterId.equals(candidateModelId, ignoreCase = true)) {
            errors += "the rater is the candidate"
        }
        if (assessment.raterId.equals(corpusAuthor, ignoreCase = true)) {
            errors += "the rater is the corpus author"
        }
        if (assessment.raterKind == AI_JUDGE) {
            val judge = assessment.raterModelId
            if (judge.isNullOrBlank()) {
                errors += "an AI judge must declare its model id"
            } else if (judge.equals(candidateModelId, ignoreCase = true)) {
                errors += "an AI judge cannot be the candidate model"
            }
        }

        val rubric = scenario.expected.rubric
        val scored = assessment.items.associate { it.rubricItemId to it.score }
        // associate keeps only the last score for a repeated id, so items a, a, b give a map of
        // size 2 against 3 items and fail here.
        if (assessment.items.size != scored.size ||
            scored.keys != rubric.map { it.id }.toSet()
        ) {
            errors += "items must cover each rubric item exactly once"
        }
        val outOfRange = scored.values.any { it !in 0..100 }
        if (outOfRange) errors += "scores must be 0 to 100"

        if (errors.isNotEmpty()) {
            return BenchmarkRubricResult(
                scenarioId = scenario.id,
                raterId = assessment.raterId,
                raterKind = assessment.raterKind,
                admissible = false,
                countsTowardCertification = false,
                weightedScore = null,
                criticalItemFailures = emptyList(),
                rejectionReasons = errors,
            )
        }

        val totalWeight = rubric.sumOf { it.weight }
        val weightedSum = rubric.sumOf { it.weight * scored.getValue(it.id) }
        // Example: weights 2 and 1 with scores 80 and 45 give 205 / 3 = 68.33, stored as 68;
        // HALF_UP turns an exact 68.5 into 69.
        val weightedScore = BigDecimal(weightedSum.toDouble() / totalWeight)
            .setScale(0, RoundingMode.HALF_UP)
            .toInt()

        // The floor is strict: a critical item scoring 49 is a failure, 50 is not.
        val criticalFailures = rubric
            .filter { it.critical && scored.getValue(it.id) < CRITICAL_ITEM_FLOOR }
            .map { it.id }

        // AI_JUDGE results are admissible and scored but never count toward certification.
        return BenchmarkRubricResult(
            scenarioId = scenario.id,
            raterId = assessment.raterId,
            raterKind = assessment.raterKind,
            admissible = true,
            countsTowardCertification = assessment.raterKind == HUMAN_INDEPENDENT,
            weightedScore = weightedScore,
            criticalItemFailures = criticalFailures,
            rejectionReasons = emptyList(),
        )
    }
}
