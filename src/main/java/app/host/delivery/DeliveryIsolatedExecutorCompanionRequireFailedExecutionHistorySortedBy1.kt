package app.host.delivery

import java.time.Instant

// Orders pairs by the Instant in their first component.
class DeliveryIsolatedExecutorCompanionRequireFailedExecutionHistorySortedBy1<T> : Comparator<T> {
    /**
     * Non-Pair elements throw ClassCastException; null Instants sort before any non-null Instant,
     * per compareValues.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as Pair<*, *>).first as Instant?, (b as Pair<*, *>).first as Instant?)
}
