/*
 * Keeps the wrapped comparator's order, and breaks its ties by larger expected revenue impact
 * first.
 */
package app.host.commercial

class RecomputeSignalsAndActionsRevenueTiebreakComparator(private val previousComparator: Comparator<RhysNextBestAction>) : Comparator<RhysNextBestAction> {
    override fun compare(a: RhysNextBestAction, b: RhysNextBestAction): Int {
        val previousComparison = previousComparator.compare(a, b)
        // Swapped arguments put an impact of 500 before 200; equal impacts still return zero.
        return if (previousComparison != 0) previousComparison else compareValues(b.expectedRevenueImpactMinor, a.expectedRevenueImpactMinor)
    }
}
