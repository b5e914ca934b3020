/*
 * Orders next-best actions by the wrapped comparator first, and settles only its ties by
 * confidence score.
 */
package app.host.commercial

class RecomputeSignalsAndActionsConfidenceTiebreakComparator(private val previousComparator: Comparator<RhysNextBestAction>) : Comparator<RhysNextBestAction> {
    override fun compare(a: RhysNextBestAction, b: RhysNextBestAction): Int {
        val previousComparison = previousComparator.compare(a, b)
        // Arguments are swapped so higher confidence comes first: 0.9 sorts before 0.4.
        return if (previousComparison != 0) previousComparison else compareValues(b.confidenceScore, a.confidenceScore)
    }
}
