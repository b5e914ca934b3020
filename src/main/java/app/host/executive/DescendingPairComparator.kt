package app.host.executive

import kotlin.comparisons.compareValues

/** Orders pairs by the first value of their second component, highest first. */
class DescendingPairComparator<T> : Comparator<Pair<T, Pair<Int, *>>> {
    /**
     * Arguments are swapped so larger values sort first, e.g. 7 before 3.
     */
    override fun compare(a: Pair<T, Pair<Int, *>>, b: Pair<T, Pair<Int, *>>): Int = compareValues(b.second.first, a.second.first)
}
