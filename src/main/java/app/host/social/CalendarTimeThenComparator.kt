/*
 * Wraps another comparator and only breaks its ties by timeUtc, so nesting it around the date
 * comparator yields date-then-time ordering.
 */
package app.host.social

import kotlin.comparisons.compareValues

class CalendarTimeThenComparator(
    private val previous: Comparator<SocialCalendarViewEntry>
) : Comparator<SocialCalendarViewEntry> {
    override fun compare(a: SocialCalendarViewEntry, b: SocialCalendarViewEntry): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(a.timeUtc, b.timeUtc)
    }
}
