/*
 * Orders operating events by createdAt, ascending, via compareValues, where a null value sorts
 * first.
 */
package app.host.executive

import app.shared.domain.CompanyOperatingEvent

private class ActivityCreatedAtComparator :
    Comparator<CompanyOperatingEvent> {
    override fun compare(
        a: CompanyOperatingEvent,
        b: CompanyOperatingEvent,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
