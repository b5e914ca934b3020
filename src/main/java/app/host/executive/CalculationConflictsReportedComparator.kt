/*
 * Orders reported assurance entries by executiveId through compareValues; other fields are
 * ignored, so entries with equal executiveId tie.
 */
package app.host.executive

import kotlin.comparisons.compareValues

internal class CalculationConflictsReportedComparator : Comparator<ExecutiveCollaborationAssurance.Reported> {
    override fun compare(
        a: ExecutiveCollaborationAssurance.Reported,
        b: ExecutiveCollaborationAssurance.Reported
    ): Int = compareValues(a.executiveId, b.executiveId)
}
