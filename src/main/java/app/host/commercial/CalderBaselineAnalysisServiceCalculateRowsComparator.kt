/*
 * Orders BudgetVariance entries by their category in ascending natural order.
 */
package app.host.commercial

private class CalderBaselineAnalysisServiceCalculateRowsComparator : Comparator<CalderBaselineAnalysisService.BudgetVariance> {
    /**
     * Equal categories compare as zero, so a stable sort keeps their incoming order.
     */
    override fun compare(a: CalderBaselineAnalysisService.BudgetVariance, b: CalderBaselineAnalysisService.BudgetVariance): Int = compareValues(a.category,b.category)
}
