/*
 * Orders company facts by observedAt in descending order by swapping the arguments to
 * compareValues.
 */
package app.host.hq

import app.shared.domain.CompanyFact
import java.util.Comparator

internal class CompanyFactObservedAtComparator : Comparator<CompanyFact> {
    // Newest first.
    override fun compare(a: CompanyFact, b: CompanyFact): Int =
        compareValues(b.observedAt, a.observedAt)
}
