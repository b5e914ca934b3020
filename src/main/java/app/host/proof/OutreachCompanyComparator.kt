package app.host.proof

import app.shared.domain.OutreachIntentRecord

/**
 * Orders outreach intents by company (`compareValues(a.company, b.company)`).
 */
internal class OutreachCompanyComparator : Comparator<OutreachIntentRecord> {
    /**
     * A null company sorts before any non-null one, since compareValues treats null as smallest.
     */
    override fun compare(a: OutreachIntentRecord, b: OutreachIntentRecord): Int =
        compareValues(a.company, b.company)
}
