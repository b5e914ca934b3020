/*
 * Sorts collaboration participants by executiveId only; no other difference between two
 * participants affects the result.
 */
package app.host.executive

import kotlin.comparisons.compareValues

class CompareContributorsParticipantComparator : Comparator<CollaborationParticipant> {
    override fun compare(a: CollaborationParticipant, b: CollaborationParticipant): Int = compareValues(a.executiveId, b.executiveId)
}
