/*
 * Orders next-best actions by urgency priority weight, heaviest first, because the arguments are
 * swapped.
 */
package app.host.commercial

class RecomputeSignalsAndActionsUrgencyComparator : Comparator<RhysNextBestAction> {
    override fun compare(a: RhysNextBestAction, b: RhysNextBestAction) = compareValues(b.urgency.priorityWeight, a.urgency.priorityWeight)
}
