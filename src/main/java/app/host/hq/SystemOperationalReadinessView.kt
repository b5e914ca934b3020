/*
 * Wraps a readiness matrix and renders it as a one-line summary of the domain count and three
 * readiness-class percentages.
 */
package app.host.hq

import app.shared.domain.ReadinessClass
import app.shared.domain.SystemOperationalReadinessMatrix

data class SystemOperationalReadinessView(
    val matrix: SystemOperationalReadinessMatrix,
) {
    /**
     * Recomputed on each access; a matrix with 10 domains and 40, 20 and 0 percent renders
     * "domains=10 systemOperationalPct=40% productionInfraPct=20% externalCommercialProofPct=0%".
     */
    val summary: String
        get() =
            "domains=${matrix.domainCount} " +
                "systemOperationalPct=${matrix.percent(ReadinessClass.SYSTEM_OPERATIONAL)}% " +
                "productionInfraPct=${matrix.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE)}% " +
                "externalCommercialProofPct=${matrix.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF)}%"
}
