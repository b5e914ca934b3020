/*
 * Orders calendar view entries by date alone; compareValues ranks a null date first.
 */
package app.host.social

import kotlin.comparisons.compareValues

class CalendarDateComparator : Comparator<SocialCalendarViewEntry> {
    override fun compare(a: SocialCalendarViewEntry, b: SocialCalendarViewEntry): Int {
        return compareValues(a.date, b.date)
    }
}
