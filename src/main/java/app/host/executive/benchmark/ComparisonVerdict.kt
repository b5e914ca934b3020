package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** An honest conclusion. A tie is a first-class result, not a failure. */
@Serializable
enum class ComparisonVerdict {
    /**
     * NOT_TESTED is distinct from NO_SIGNIFICANT_DIFFERENCE: one means no comparison ran, the
     * other means one ran and found a tie.
     */
    NOT_TESTED,
    CONDITIONS_NOT_COMPARABLE,
    INSUFFICIENT_SAMPLE,
    REGRESSION,
    IMPROVEMENT,
    MIXED,
    NO_SIGNIFICANT_DIFFERENCE,
}
