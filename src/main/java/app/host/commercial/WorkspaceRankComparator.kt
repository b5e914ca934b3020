/*
 * Sorts actions by ascending priority rank, so rank 1 precedes rank 3.
 */
package app.host.commercial

class WorkspaceRankComparator : Comparator<RhysNextBestAction> {
    override fun compare(a: RhysNextBestAction, b: RhysNextBestAction) = compareValues(a.priorityRank, b.priorityRank)
}
