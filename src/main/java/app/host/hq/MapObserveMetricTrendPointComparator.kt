/*
 * Orders trend points by observedAt ascending, oldest first, unlike the newest-first comparators
 * beside it.
 */
package app.host.hq

import app.shared.contracts.http.HqSnapshotTrendPointDto
import java.util.Comparator

internal class MapObserveMetricTrendPointComparator : Comparator<HqSnapshotTrendPointDto> {
    override fun compare(a: HqSnapshotTrendPointDto, b: HqSnapshotTrendPointDto): Int =
        compareValues(a.observedAt, b.observedAt)
}
