/*
 * Finds one Observe cycle for a tenant in its recent history and reduces it to at most one
 * snapshot per roster executive. The history function is asked for only historyLimit cycles, so a
 * cycle outside that window gives an empty list, just as an unknown id does. Outputs are filtered
 * by tenant, cycle and a time window ending at asOf, then grouped by executive. The newest output
 * in each group becomes a snapshot, in roster order.
 */
package app.host.executive

import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.LiveObserveCycle
import kotlin.time.Duration
import kotlinx.datetime.Instant

/**
 * Reads the canonical team's outputs from one Observe cycle: per executive the newest output
 * created no later than asOf and no older than maxAge, in roster order.
 */
class ExecutiveOutputRetrievalService(
    private val cycleHistory: (tenantId: String, limit: Int) -> List<LiveObserveCycle>,
    private val historyLimit: Int = 50,
) {
    fun latestForCanonicalTeam(
        tenantId: String,
        asOf: Instant,
        maxAge: Duration,
        sourceObserveCycleId: String,
    ): List<ExecutiveOutputSnapshot> {
        val cycle = cycleHistory(tenantId, historyLimit)
            .firstOrNull { it.cycleId == sourceObserveCycleId && it.tenantId == tenantId }
            ?: return emptyList()
        // Example: with asOf 12:00 and maxAge 1h, outputs created from 11:00 through 12:00
        // inclusive are kept. An output stamped 12:01 fails createdAt <= asOf, even though its
        // negative age would pass the maxAge test.
        val byExecutive = cycle.executiveOutputs
            .filter { it.tenantId == tenantId && it.cycleId == cycle.cycleId && it.createdAt <= asOf && asOf - it.createdAt <= maxAge }
            .groupBy { it.executiveId }
        // Executives with no output left after filtering are dropped by mapNotNull, so the list
        // can be shorter than the roster.
        return CanonicalExecutiveCatalogue.roster.mapNotNull { entry ->
            byExecutive[entry.id]?.maxByOrNull { it.createdAt }?.let { output ->
                ExecutiveOutputSnapshot(
                    outputId = output.outputId,
                    executiveId = output.executiveId,
                    executiveName = output.executiveName,
                    tenantId = output.tenantId,
                    sourceObserveCycleId = cycle.cycleId,
                    snapshotId = output.snapshotId,
                    facts = output.facts,
                    inferences = output.inferences,
                    recommendations = output.recommendations,
                    evidenceReferences = output.evidenceReferences,
                    confidence = output.confidence,
                    createdAt = output.createdAt,
                )
            }
        }
    }
}
