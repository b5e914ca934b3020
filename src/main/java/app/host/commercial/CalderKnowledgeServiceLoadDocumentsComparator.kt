/*
 * Orders knowledge documents by ascending id using compareValues, which ranks a null value below
 * any non-null one.
 */
package app.host.commercial

class CalderKnowledgeServiceLoadDocumentsComparator<T> : Comparator<CalderKnowledgeService.KnowledgeDocument> {
    override fun compare(
        a: CalderKnowledgeService.KnowledgeDocument,
        b: CalderKnowledgeService.KnowledgeDocument,
    ): Int = compareValues(a.id, b.id)
}
