package app.shared.domain

import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/** Readiness of every operational domain, in evaluation order. */
@Serializable
data class SystemOperationalReadinessMatrix(
    val domains: List<SystemDomainReadiness>,
) {
    val domainCount: Int get() = domains.size

    /**
     * Whole percentage of domains ready in [readinessClass]: the column has reached its honest level
     * with real evidence behind it. BLOCKED never counts, whatever its position in the enum.
     */
    fun percent(readinessClass: ReadinessClass): Int {
        // An empty matrix reports 0 rather than dividing by zero.
        if (domains.isEmpty()) return 0
        val ready = domains.count { domain ->
            val evidence = domain.evidenceFor(readinessClass)
            // This compares enum ordinals, so reordering those constants changes which domains
            // count as ready.
            evidence.state != ConditionState.BLOCKED &&
                evidence.state.ordinal >= evidence.requiredHonestLevel.ordinal &&
                evidence.evidenceClass != EvidenceClass.EVIDENCE_NONE
        }
        // Rounds to the nearest whole number: 2 of 3 ready gives 66.67, reported as 67.
        return (ready * 100.0 / domains.size).roundToInt()
    }
}
