/*
 * Adapts any iterable of processed events to Kotlin's Grouping, so callers can count, fold or
 * aggregate them per event id.
 */
package app.host.proof

import app.shared.domain.ProcessedEvent

/**
 * Groups [ProcessedEvent]s by their `eventId`.
 */
internal class EventIdGrouping(
    private val source: Iterable<ProcessedEvent>,
) : Grouping<ProcessedEvent, String> {
    override fun sourceIterator(): Iterator<ProcessedEvent> = source.iterator()

    override fun keyOf(element: ProcessedEvent): String = element.eventId
}
