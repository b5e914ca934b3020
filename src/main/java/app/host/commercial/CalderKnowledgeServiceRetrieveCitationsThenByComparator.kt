package app.host.commercial

/**
 * Applies the wrapped comparator first and breaks its ties by the id of the knowledge document
 * held as each pair's first element.
 */
class CalderKnowledgeServiceRetrieveCitationsThenByComparator<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // The casts are reached only on ties: two pairs with equal scores and document ids 3
            // and 7 give a negative result, so id 3 sorts first.
            val aDocument = (a as Pair<*, *>).first as CalderKnowledgeService.KnowledgeDocument
            val bDocument = (b as Pair<*, *>).first as CalderKnowledgeService.KnowledgeDocument
            compareValues(aDocument.id, bDocument.id)
        }
    }
}
