/*
 * Sorts company metric map entries by their string key alone, so metric values never affect the
 * order.
 */
package app.host.observe

import kotlin.comparisons.compareValues

internal class CompanyMetricKeyComparator : Comparator<Map.Entry<String, NettstayCompanyMetric>> {
    override fun compare(a: Map.Entry<String, NettstayCompanyMetric>, b: Map.Entry<String, NettstayCompanyMetric>): Int =
        compareValues(a.key, b.key)
}
