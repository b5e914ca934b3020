/*
 * Orders pairs by their String first element alone; the Double second never breaks ties.
 */
package app.host.executive

import kotlin.comparisons.compareValues

class ConfidenceSpreadFirstComparator : Comparator<Pair<String, Double>> {
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = compareValues(a.first, b.first)
}
