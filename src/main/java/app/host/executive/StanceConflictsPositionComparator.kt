/*
 * Orders collaboration position DTOs by executiveId alone, so positions with the same executiveId
 * compare equal whatever their other fields hold.
 */
package app.host.executive

import app.shared.contracts.http.CollaborationPositionDto
import kotlin.comparisons.compareValues

class StanceConflictsPositionComparator : Comparator<CollaborationPositionDto> {
    override fun compare(a: CollaborationPositionDto, b: CollaborationPositionDto): Int = compareValues(a.executiveId, b.executiveId)
}
