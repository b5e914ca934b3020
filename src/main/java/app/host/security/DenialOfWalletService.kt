package app.host.security

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Denial-of-Wallet controls.
 *
 * Per-tenant budgets for model calls, tokens, agent loops, runtime, and
 * parallel agents. Each check returns a [BudgetStatus]; exceeding a limit
 * yields [BudgetStatus.Exceeded] rather than throwing.
 */
class DenialOfWalletService(
    private val limitsByTenant: Map<String, DoWConfig>,
    private val defaultLimits: DoWConfig,
    private val clock: () -> Instant = { Clock.System.now() },
) {

    // Limits for one tenant. The per-minute caps are compared against counters cleared every 60
    // seconds, and the per-objective caps against counters keyed by tenant and objective. Cost
    // caps are in millionths of a US dollar, so the default daily cap of 50_000_000 is 50 dollars.
    data class DoWConfig(
        val modelCallsPerMinute: Long = 60,
        val tokensPerMinute: Long = 100_000,
        val toolCallsPerMinute: Long = 120,
        val agentLoopsPerObjective: Long = 25,
        val maxParallelAgents: Long = 3,
        val maxObjectiveRuntimeSeconds: Long = 600,
        val costPerObjectiveMicroUsd: Long = 5_000_000,
        val dailyBudgetMicroUsd: Long = 50_000_000,
        val monthlyBudgetMicroUsd: Long = 500_000_000,
    )

    // Every check returns one of these, so callers branch on the result instead of catching
    // exceptions.
    sealed class BudgetStatus {
        object Ok : BudgetStatus()
        /**
         * limit names the cap that tripped, current is the counter value read when the check
         * failed, and cap is the configured ceiling.
         */
        data class Exceeded(val limit: String, val tenant: String, val current: Long, val cap: Long) : BudgetStatus()
    }

    // Holds per-tenant entries keyed by tenant id and per-objective entries keyed by "obj:" plus
    // "tenant:objective", so both key forms share one map.
    private val counters = ConcurrentHashMap<String, Counters>()

    private data class Counters(
        var modelCalls: AtomicLong = AtomicLong(),
        var tokens: AtomicLong = AtomicLong(),
        var toolCalls: AtomicLong = AtomicLong(),
        var agentLoops: AtomicLong = AtomicLong(),
        var parallelAgents: AtomicLong = AtomicLong(),
        var costMicroUsd: AtomicLong = AtomicLong(),
        var objectiveRuntimeSeconds: AtomicLong = AtomicLong(),
        var lastMinuteResetMs: Long = 0L,
        var lastDayResetMs: Long = 0L,
        var monthlyCostMicroUsd: AtomicLong = AtomicLong(),
        var lastMonthKey: Int = -1,
    )

    /** Charge a model call. */
    fun checkModelCall(tenantId: String, tokens: Long, costMicroUsd: Long, now: Instant = clock()): BudgetStatus {
        val cfg = configFor(tenantId)
        val c = counters(tenantId)
        // The reset must run before the comparisons, or a tenant that hit a cap in an earlier
        // window would stay blocked.
        maybeResetWindows(c, now)
        // Uses >=, so with a cap of 60 the 61st call in a window is refused, because after 60
        // increments the counter reads 60.
        if (c.modelCalls.get() >= cfg.modelCallsPerMinute) return BudgetStatus.Exceeded("model_calls_per_min", tenantId, c.modelCalls.get(), cfg.modelCallsPerMinute)
        // The new request is included in the check: with 99_000 tokens used and 2_000 requested
        // against 100_000, the total of 101_000 exceeds the cap and nothing is charged.
        if (c.tokens.get() + tokens > cfg.tokensPerMinute) return BudgetStatus.Exceeded("tokens_per_min", tenantId, c.tokens.get(), cfg.tokensPerMinute)
        // The daily cost counter is cleared only by the daily window in maybeResetWindows; the
        // monthly cost counter is cleared when the calendar month (UTC) changes.
        if (c.costMicroUsd.get() + costMicroUsd > cfg.dailyBudgetMicroUsd) return BudgetStatus.Exceeded("daily_cost", tenantId, c.costMicroUsd.get(), cfg.dailyBudgetMicroUsd)
        if (c.monthlyCostMicroUsd.get() + costMicroUsd > cfg.monthlyBudgetMicroUsd) return BudgetStatus.Exceeded("monthly_cost", tenantId, c.monthlyCostMicroUsd.get(), cfg.monthlyBudgetMicroUsd)
        // Counters change only after all four checks pass, so a refused call charges nothing.
        c.modelCalls.incrementAndGet()
        c.tokens.addAndGet(tokens)
        c.costMicroUsd.addAndGet(costMicroUsd)
        c.monthlyCostMicroUsd.addAndGet(costMicroUsd)
        return BudgetStatus.Ok
    }

    /** Charge an agent-loop iteration for a specific objective. */
    fun checkAgentLoop(tenantId: String, objectiveId: String, now: Instant = clock()): BudgetStatus {
        val cfg = configFor(tenantId)
        // Objective counters are scoped by tenant, so equal objective ids from different tenants
        // do not share a counter.
        val key = "$tenantId:$objectiveId"
        val c = objectiveCounters(key)
        // Increments before comparing, so with a cap of 25 the 26th loop returns Exceeded with
        // current 26, and the counter stays at that higher value.
        return if (c.agentLoops.incrementAndGet() > cfg.agentLoopsPerObjective)
            BudgetStatus.Exceeded("agent_loops_per_objective", tenantId, c.agentLoops.get(), cfg.agentLoopsPerObjective)
        else BudgetStatus.Ok
    }

    /** Reserve / release a parallel-agent slot. */
    fun admitParallelAgent(tenantId: String, now: Instant = clock()): BudgetStatus {
        val cfg = configFor(tenantId)
        val c = counters(tenantId)
        // The slot is taken first and handed back at once if it overshoots. With a cap of 3, a
        // fourth admission returns Exceeded and leaves the count at 3.
        return if (c.parallelAgents.incrementAndGet() > cfg.maxParallelAgents) {
            c.parallelAgents.decrementAndGet()
            BudgetStatus.Exceeded("parallel_agents", tenantId, c.parallelAgents.get(), cfg.maxParallelAgents)
        } else BudgetStatus.Ok
    }
    // Call once for each admitParallelAgent that returned Ok; each call lowers the count by one
    // whether or not a slot was held.
    fun releaseParallelAgent(tenantId: String) {
        counters(tenantId).parallelAgents.decrementAndGet()
    }

    /** Runtime check for a specific objective. */
    fun checkRuntime(tenantId: String, objectiveId: String, elapsedSeconds: Long, now: Instant = clock()): BudgetStatus {
        val cfg = configFor(tenantId)
        val c = objectiveCounters("$tenantId:$objectiveId")
        // elapsedSeconds accumulates, so two reports of 400 against a 600 cap give 800 and return
        // Exceeded.
        c.objectiveRuntimeSeconds.addAndGet(elapsedSeconds)
        return if (c.objectiveRuntimeSeconds.get() > cfg.maxObjectiveRuntimeSeconds)
            BudgetStatus.Exceeded("objective_runtime", tenantId, c.objectiveRuntimeSeconds.get(), cfg.maxObjectiveRuntimeSeconds)
        else BudgetStatus.Ok
    }

    // Reads only the per-tenant counters, each one separately, so under concurrent calls the
    // values can come from different moments.
    fun snapshot(tenantId: String): DoWSnapshot {
        val c = counters(tenantId)
        return DoWSnapshot(
            modelCalls = c.modelCalls.get(), tokens = c.tokens.get(), toolCalls = c.toolCalls.get(),
            parallelAgents = c.parallelAgents.get(), costMicroUsd = c.costMicroUsd.get(),
        )
    }

    private fun configFor(tenantId: String): DoWConfig = limitsByTenant[tenantId] ?: defaultLimits
    // computeIfAbsent inserts the entry atomically, so concurrent first calls for a tenant share
    // one Counters.
    private fun counters(tenantId: String): Counters = counters.computeIfAbsent(tenantId) { Counters() }
    private fun objectiveCounters(key: String): Counters = counters.computeIfAbsent("obj:$key") { Counters() }

    // The windows are fixed and start at a reset, not sliding. The timestamps start at 0, so the
    // first check at any real time resets every window.
    private fun maybeResetWindows(c: Counters, now: Instant) {
        // The minute and day windows run from the last reset time, while the month window follows
        // calendar months in UTC.
        val nowMs = now.toEpochMilliseconds()
        if (nowMs - c.lastMinuteResetMs >= 60_000L) { c.modelCalls.set(0); c.tokens.set(0); c.toolCalls.set(0); c.lastMinuteResetMs = nowMs }
        if (nowMs - c.lastDayResetMs >= 86_400_000L) { c.costMicroUsd.set(0); c.lastDayResetMs = nowMs }
        val date = now.toLocalDateTime(TimeZone.UTC)
        // Month 12 of one year and month 1 of the next give consecutive keys, so no two calendar
        // months share a key.
        val monthKey = date.year * 12 + date.monthNumber
        if (monthKey != c.lastMonthKey) { c.monthlyCostMicroUsd.set(0); c.lastMonthKey = monthKey }
    }
}
