/*
 * Holds one research request as serializable data: a required domain and objective, plus flags and
 * values for target, cost, paid sources, publication and data mode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When a decoded payload omits an optional field, its default applies: no target, both flags
 * false, zero cost and LIVE data.
 */
@Serializable
data class OrionRunBoundedResearchRequest(
    val researchDomain: String,
    val objectiveSummary: String,
    val targetEntityId: String? = null,
    val requiresPaidSource: Boolean = false,
    val requestsExternalPublication: Boolean = false,
    val estimatedCostMinor: Long = 0L,
    val dataMode: OrionDataMode = OrionDataMode.LIVE
)
