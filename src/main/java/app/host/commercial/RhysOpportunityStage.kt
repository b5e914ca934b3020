/*
 * Serializable set of twelve opportunity stages, where declaration order fixes each constant's
 * ordinal and compareTo result.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysOpportunityStage {
    IDENTIFIED, QUALIFIED, DISCOVERY, SOLUTION_FIT, COMMERCIAL, PROPOSAL,
    NEGOTIATION, COMMITTED, WON, LOST, DISQUALIFIED, DEFERRED
}
