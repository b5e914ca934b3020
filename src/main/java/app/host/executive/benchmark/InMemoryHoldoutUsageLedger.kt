/*
 * Keeps holdout usage entries in a list held only in memory, in the order they were appended.
 */
package app.host.executive.benchmark

/** In-memory [HoldoutUsageLedger]; [entries] returns a snapshot copy. */
public class InMemoryHoldoutUsageLedger : HoldoutUsageLedger {

    private val stored = mutableListOf<HoldoutUsageEntry>()

    /**
     * Returns a copy, so later appends do not show up in a list already handed out.
     */
    override fun entries(): List<HoldoutUsageEntry> = stored.toList()

    override fun append(entry: HoldoutUsageEntry) {
        stored += entry
    }
}
