/*
 * Orders commercial decision records by decidedAt in descending order by passing the arguments to
 * compareValues in swapped order.
 */
package app.host.hq

import app.shared.domain.CommercialDecisionRecord
import java.util.Comparator

internal class CommercialDecisionDecidedAtComparator : Comparator<CommercialDecisionRecord> {
    // Newest first.
    override fun compare(a: CommercialDecisionRecord, b: CommercialDecisionRecord): Int =
        compareValues(b.decidedAt, a.decidedAt)
}
