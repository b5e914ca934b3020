/*
 * Keeps the wrapped comparator's order and settles only its ties, putting the larger expected
 * revenue impact first.
 */
package app.host.commercial

class WorkspaceRevenueTiebreakComparator(private val previousComparator: Comparator<RhysNextBestAction>) : Comparator<RhysNextBestAction> {
    override fun compare(a: RhysNextBestAction, b: RhysNextBestAction): Int {
        val previousComparison = previousComparator.compare(a, b)
        // When revenue also matches, the result stays zero and the tie remains.
        return if (previousComparison != 0) previousComparison else compareValues(b.expectedRevenueImpactMinor, a.expectedRevenueImpactMinor)
    }
}
