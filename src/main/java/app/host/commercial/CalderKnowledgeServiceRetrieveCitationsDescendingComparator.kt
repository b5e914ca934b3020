/*
 * Orders pairs by their second element from highest to lowest, so the best-scored citations come
 * first.
 */
package app.host.commercial

class CalderKnowledgeServiceRetrieveCitationsDescendingComparator<T> : Comparator<Pair<*, *>> {
    override fun compare(
        a: Pair<*, *>,
        b: Pair<*, *>,
    ): Int {
        // A non-Comparable second element throws a cast exception, while a null one sorts after
        // every score.
        val aScore = a.second as Comparable<*>?
        val bScore = b.second as Comparable<*>?
        // Reversed arguments give descending order.
        return compareValues(bScore, aScore)
    }
}
