/*
 * Orders observe snapshots by observedAt in descending order by passing the arguments to
 * compareValues in swapped order.
 */
package app.host.hq

import app.shared.domain.NettstayObserveSnapshot
import java.util.Comparator

internal class SnapshotObservedAtComparator : Comparator<NettstayObserveSnapshot> {
    // Newest first.
    override fun compare(a: NettstayObserveSnapshot, b: NettstayObserveSnapshot): Int =
        compareValues(b.observedAt, a.observedAt)
}
