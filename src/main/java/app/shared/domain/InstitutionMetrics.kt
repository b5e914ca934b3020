/*
 * Serializable snapshot of institution counters. It covers the mission-cell lifecycle, merge
 * outcomes, belief and hash-chain health, contradictions, and cash, model and compute spend. It
 * also counts human minutes, external actions and permission denials.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** Institution-wide counters and spend, aggregated from mission cells, merges, beliefs and events. */
@Serializable
data class InstitutionMetrics(
    val compilations: Int,
    val missionCellsCreated: Int,
    val missionCellsActive: Int,
    val missionCellsKilled: Int,
    val genomesMutated: Int,
    val mergeRequests: Int,
    val mergesAccepted: Int,
    val mergesRejected: Int,
    val cellsRebased: Int,
    val recompiles: Int,
    val hotBeliefsUnknown: Int,
    val criticalBeliefsUnverified: Int,
    val hashChainBroken: Int,
    val openContradictions: Int,
    val cashBurned: Double,
    val modelCostSpent: Double,
    val computeCostSpent: Double,
    val humanMinutesUsed: Int,
    val externalActionsUsed: Int,
    val permissionDenials: Int,
) {
    /**
     * These read-only aliases return constructor fields under shorter names and hold no state of
     * their own, so they are not serialised. For example, cellsMutated returns genomesMutated and
     * policyDenials returns permissionDenials.
     */
    val cellsKilled: Int get() = missionCellsKilled
    val cellsMutated: Int get() = genomesMutated
    val rebases: Int get() = cellsRebased
    val policyDenials: Int get() = permissionDenials
    val humanMinutes: Int get() = humanMinutesUsed
    val cashCostUsd: Double get() = cashBurned
}
