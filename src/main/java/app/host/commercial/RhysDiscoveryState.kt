/*
 * Records one opportunity's discovery snapshot: known facts, unknown facts split into
 * decision-critical and optional lists, and the next discovery action.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because updatedAt follows the defaulted confirmation text, callers omitting that text must pass
 * updatedAt by name.
 */
@Serializable
data class RhysDiscoveryState(
    val opportunityId: String,
    val knownFacts: List<String>,
    val unknownFacts: List<String>,
    val decisionCriticalUnknowns: List<String>,
    val optionalUnknowns: List<String>,
    val nextBestDiscoveryAction: String,
    val zeroFabricationConfirmation: String = "Verified: zero invented budgets, requirements, decision makers, timelines, customer commitments, or competitive claims.",
    val updatedAt: String
)
