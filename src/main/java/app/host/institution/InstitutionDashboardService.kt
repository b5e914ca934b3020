/*
 * Aggregates repository state into read-only views: metrics() turns cells, events, merge requests,
 * beliefs and genealogy into counts and spend totals, and dashboard() builds a per-cell summary
 * plus recent highlights. Neither method keeps state, so each call reloads everything from the
 * repository. Events are pairs whose first element is the event type used for filtering and whose
 * second element is what the dashboard lists.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.BeliefFreshness
import app.shared.domain.InstitutionDashboard
import app.shared.domain.InstitutionMetrics
import app.shared.domain.MergeDecision
import app.shared.domain.MissionCellStatus
import app.shared.domain.MissionCellSummary

/**
 * Aggregates repository state into institution metrics and a mission dashboard view.
 */
class InstitutionDashboardService(private val repo: InstitutionRepository) {

    fun metrics(): InstitutionMetrics {
        val cells = repo.loadCells()
        val events = repo.loadEvents()
        val merges = repo.loadMergeRequests()
        val beliefs = repo.loadBeliefs()

        val compilations = events.count { it.first == "COMPILATION" }
        // A cell counts as active for any status except KILLED or COMPLETED, so statuses [KILLED,
        // COMPLETED, RUNNING] give 1.
        val activeCells = cells.count { it.status !in setOf(MissionCellStatus.KILLED, MissionCellStatus.COMPLETED) }
        val killedCells = cells.count { it.status == MissionCellStatus.KILLED }
        // Counts genealogy entries that carry a mutation reason, not genome versions stored
        // through GenomeService.
        val mutatedCells = repo.loadGenealogy().count { it.mutationReason != null }
        val accepted = merges.count { it.decision == MergeDecision.ACCEPTED }
        val rejected = merges.count { it.decision == MergeDecision.REJECTED }
        val rebased = events.count { it.first == "CELL_REBASED" }
        val recompiled = events.count { it.first == "RECOMPILE" }
        val unknownHot = beliefs.count { it.freshness == BeliefFreshness.UNKNOWN }
        // Sums contradiction list sizes across beliefs: beliefs holding 2, 0 and 1 contradictions
        // give 3.
        val contradictions = beliefs.sumOf { it.contradictions.size }

        // The spend totals add consumption from every cell, killed and completed ones included.
        // Permission denials count both envelope denials and rejected merges.
        return InstitutionMetrics(
            compilations = compilations,
            missionCellsCreated = cells.size,
            missionCellsActive = activeCells,
            missionCellsKilled = killedCells,
            genomesMutated = mutatedCells,
            mergeRequests = merges.size,
            mergesAccepted = accepted,
            mergesRejected = rejected,
            cellsRebased = rebased,
            recompiles = recompiled,
            hotBeliefsUnknown = unknownHot,
            criticalBeliefsUnverified = 0,
            hashChainBroken = 0,
            openContradictions = contradictions,
            cashBurned = cells.sumOf { it.consumed.cashUsd },
            modelCostSpent = cells.sumOf { it.consumed.modelCostUsd },
            computeCostSpent = cells.sumOf { it.consumed.computeCostUsd },
            humanMinutesUsed = cells.sumOf { it.consumed.humanMinutes },
            externalActionsUsed = cells.sumOf { it.consumed.externalActionCount },
            permissionDenials = events.count { it.first == "ENVELOPE_DENIED" || it.first == "MERGE_REJECTED" }
        )
    }

    fun dashboard(primaryMission: String): InstitutionDashboard {
        val cells = repo.loadCells()
        val events = repo.loadEvents()
        val active = cells.count { it.status !in setOf(MissionCellStatus.KILLED, MissionCellStatus.COMPLETED) }
        // Builds one summary per cell. The claim text is only the number of evidence references,
        // and the next probe is the first 80 characters of the probe plan.
        val summaries = cells.map { c ->
            MissionCellSummary(
                missionCellId = c.missionCellId,
                hypothesis = c.hypothesis,
                status = c.status,
                currentClaim = "E-refs: ${c.evidenceAcquired.size}",
                actualSpend = c.consumed,
                nextProbe = c.probePlan.take(80),
                explanation = if (c.status == MissionCellStatus.KILLED) "killed" else "active",
                surprisedYouOrTheSystem = false
            )
        }
        // Keeps the last five matching events in the order loadEvents returns them and lists their
        // second elements.
        val learned = events.filter { it.first == "MERGE_ACCEPTED" }.takeLast(5).map { it.second }
        val killed = events.filter { it.first == "CELL_KILLED" }.takeLast(5).map { it.second }
        // Both counters count every loaded event of the given types, and no time window is
        // applied.
        return InstitutionDashboard(
            primaryMission = primaryMission,
            missionCellsActive = active,
            cellSummaries = summaries,
            learnedSinceLastTime = learned,
            killedSinceLastTime = killed,
            recompilesThisMonth = events.count { it.first == "RECOMPILE" },
            blockedAttemptsThisWeek = events.count { it.first == "ENVELOPE_DENIED" || it.first == "MERGE_REJECTED" }
        )
    }
}
