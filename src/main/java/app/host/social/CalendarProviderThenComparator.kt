/*
 * Wraps another comparator and only when it reports a tie orders by provider name, so nesting
 * builds chains such as date then provider.
 */
package app.host.social

import kotlin.comparisons.compareValues

class CalendarProviderThenComparator(
    private val previous: Comparator<SocialCalendarViewEntry>
) : Comparator<SocialCalendarViewEntry> {
    override fun compare(a: SocialCalendarViewEntry, b: SocialCalendarViewEntry): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(a.provider.name, b.provider.name)
    }
}
