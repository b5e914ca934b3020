package app.host.executive.benchmark

/**
 * Append-only holdout evaluation usage ledger; entries can only be read or appended.
 */
public interface HoldoutUsageLedger {

    public fun entries(): List<HoldoutUsageEntry>

    /**
     * Implementations must not reorder or drop earlier entries.
     */
    public fun append(entry: HoldoutUsageEntry)
}
