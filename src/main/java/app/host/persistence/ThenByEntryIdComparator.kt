package app.host.persistence

import app.shared.domain.RoiValueEntry

/**
 * Composite comparator that falls back to entry_id ascending when
 * the primary key compares equal.
 */
class ThenByEntryIdComparator(
    private val thisThenBy: Comparator<RoiValueEntry>,
) : Comparator<RoiValueEntry> {
    override fun compare(a: RoiValueEntry, b: RoiValueEntry): Int {
        val primary = thisThenBy.compare(a, b)
        // Ties on the primary comparator fall through to entryId, so entries the primary ranks
        // equal still get one stable order.
        if (primary != 0) return primary
        return compareValues(a.entryId, b.entryId)
    }
}
