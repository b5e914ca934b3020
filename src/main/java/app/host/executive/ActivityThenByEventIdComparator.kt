/*
 * Orders events with a wrapped comparator and falls back to comparing eventId only when the
 * wrapped comparator reports a tie. Events it treats as equal still get a repeatable order.
 */
package app.host.executive

import app.shared.domain.CompanyOperatingEvent

private class ActivityThenByEventIdComparator(
    private val thenByReceiver: Comparator<CompanyOperatingEvent>,
) : Comparator<CompanyOperatingEvent> {
    override fun compare(
        a: CompanyOperatingEvent,
        b: CompanyOperatingEvent,
    ): Int {
        val previousCompare = thenByReceiver.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.eventId, b.eventId)
        }
    }
}
