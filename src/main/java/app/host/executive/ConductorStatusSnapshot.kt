/*
 * Serializable read-only view of one tenant's conductor state, covering kill switch, run capacity,
 * budget, stage counts, approvals, locks, work items, journal and operating levels.
 */
package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Plain data with no checks, so nothing here ties currentActiveRuns to maxConcurrentActiveRuns or
 * the counts to the list sizes.
 */
@Serializable
data class ConductorStatusSnapshot(
  val tenantId: String,
  val killSwitchActive: Boolean,
  val killSwitchReason: String?,
  val maxConcurrentActiveRuns: Int,
  val currentActiveRuns: Int,
  val budget: ConductorBudgetStatus,
  val stageCounts: Map<String, Int>,
  val waitingApprovalsCount: Int,
  val activeLocks: List<ConductorResourceLock>,
  val items: List<ConductorWorkItem>,
  val recentJournal: List<ConductorJournalEntry>,
  val operatingLevels: List<ExecutiveOperatingLevelRecord>,
  val generatedAt: String,
)
