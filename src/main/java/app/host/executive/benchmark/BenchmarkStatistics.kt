/*
 * Computes Wilson score confidence bounds for a success proportion, and round4 rounds each
 * returned bound to four decimals HALF_UP.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.sqrt

object BenchmarkStatistics {
    private const val Z = 1.959963984540054

    fun round4(value: Double): Double = BigDecimal(value).setScale(4, RoundingMode.HALF_UP).toDouble()

    /**
     * Returns null when n is zero or negative, and clamps both bounds to [0, 1] before rounding.
     */
    fun wilson95(successes: Int, n: Int): Pair<Double, Double>? {
        if (n <= 0) return null
        val p = successes.toDouble() / n
        val z2 = Z * Z
        val denominator = 1 + z2 / n
        val centre = (p + z2 / (2 * n)) / denominator
        val margin = Z * sqrt(p * (1 - p) / n + z2 / (4.0 * n * n)) / denominator
        return round4((centre - margin).coerceAtLeast(0.0)) to round4((centre + margin).coerceAtMost(1.0))
    }
}
