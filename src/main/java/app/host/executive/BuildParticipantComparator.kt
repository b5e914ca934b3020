/*
 * Orders collaboration participants by executiveId alone, so participants sharing an executiveId
 * compare as equal.
 */
package app.host.executive

import kotlin.comparisons.compareValues

class BuildParticipantComparator : Comparator<CollaborationParticipant> {
    override fun compare(a: CollaborationParticipant, b: CollaborationParticipant): Int = compareValues(a.executiveId, b.executiveId)
}
