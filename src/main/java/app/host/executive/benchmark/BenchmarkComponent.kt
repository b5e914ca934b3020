package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Sub-result for one named benchmark component: how many of its scenarios
 * passed out of the total.
 */
@Serializable
data class BenchmarkComponent(
    val name: String,
    val passed: Int,
    val total: Int,
) {
    /**
     * Exact `passed / total` ratio. A zero-total component is treated as passing
     * (nothing to measure).
     */
    val fraction: Double get() = if (total == 0) 1.0 else passed.toDouble() / total
}
