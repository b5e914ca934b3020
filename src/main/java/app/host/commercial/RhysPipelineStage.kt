/*
 * Defines an ordered sales pipeline of ten stages, each carrying a sort position, a default
 * probability in percent, a display label, a closed flag and free-text entry and exit criteria.
 * The first seven stages are open, and the last three (WON, LOST and DORMANT) are closed. The
 * criteria lists are plain strings, and nothing in this enum checks them before a stage changes.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes these constants by name, so renaming a constant changes the stored
 * form, while the constructor values stay in code only.
 */
@Serializable
enum class RhysPipelineStage(
    val orderIndex: Int,
    val defaultProbabilityPct: Int,
    val displayLabel: String,
    val isClosed: Boolean = false,
    val entryCriteria: List<String>,
    val exitCriteria: List<String>
) {
    /**
     * orderIndex runs from 1 to 10 in declaration order, always one above the ordinal, and
     * defaultProbabilityPct climbs 10, 25, 40, 55, 65, 75, 90 across the seven open stages.
     */
    LEAD_IDENTIFIED(
        orderIndex = 1, defaultProbabilityPct = 10, displayLabel = "Lead Identified", isClosed = false,
        entryCriteria = listOf("Account or inbound signal identified with initial commercial problem hypothesis"),
        exitCriteria = listOf("ICP fit verified and primary stakeholder contact identified")
    ),
    QUALIFIED(
        orderIndex = 2, defaultProbabilityPct = 25, displayLabel = "Qualified", isClosed = false,
        entryCriteria = listOf("ICP fit >= 60", "Primary stakeholder identified", "Recommended NORDVALE offer mapped"),
        exitCriteria = listOf("Discovery session scheduled or assessment scope agreed")
    ),
    DISCOVERY_ACTIVE(
        orderIndex = 3, defaultProbabilityPct = 40, displayLabel = "Discovery Active", isClosed = false,
        entryCriteria = listOf("Active stakeholder engagement", "Commercial pain & urgency documented"),
        exitCriteria = listOf("Economic buyer or champion identified and solution architecture aligned")
    ),
    OFFER_SHAPING(
        orderIndex = 4, defaultProbabilityPct = 55, displayLabel = "Offer Shaping", isClosed = false,
        entryCriteria = listOf("Canonical NORDVALE offer selected", "Pricing tier & scope defined"),
        exitCriteria = listOf("Internal proposal drafted and commercial terms reviewed")
    ),
    PROPOSAL_SENT(
        orderIndex = 5, defaultProbabilityPct = 65, displayLabel = "Proposal Sent", isClosed = false,
        entryCriteria = listOf("Proposal approved by Founder/Operator and transmitted to customer"),
        exitCriteria = listOf("Customer commercial feedback received")
    ),
    NEGOTIATION(
        orderIndex = 6, defaultProbabilityPct = 75, displayLabel = "Negotiation", isClosed = false,
        entryCriteria = listOf("Commercial terms and implementation timeline under active review"),
        exitCriteria = listOf("Final pricing and terms approved by Economic Buyer and Founder")
    ),
    COMMITTED(
        orderIndex = 7, defaultProbabilityPct = 90, displayLabel = "Committed", isClosed = false,
        entryCriteria = listOf("Written commercial commitment received", "Contract/order ready for execution"),
        exitCriteria = listOf("Contract executed or subscription/order activated")
    ),
    /**
     * First closed stage: isClosed is true from here on, and the probability jumps from
     * COMMITTED's 90 to 100.
     */
    WON(
        orderIndex = 8, defaultProbabilityPct = 100, displayLabel = "Won", isClosed = true,
        entryCriteria = listOf("Verified contract/order executed", "Win reason recorded"),
        exitCriteria = listOf("Handed off to customer onboarding & expansion tracking")
    ),
    /**
     * LOST and DORMANT both carry 0 percent and isClosed true, so only orderIndex, name and the
     * text fields tell them apart.
     */
    LOST(
        orderIndex = 9, defaultProbabilityPct = 0, displayLabel = "Lost", isClosed = true,
        entryCriteria = listOf("Opportunity formally declined or disqualified", "Loss reason captured"),
        exitCriteria = listOf("Win/loss lesson recorded for future commercial cycles")
    ),
    /**
     * Although DORMANT is closed, its exit criterion describes re-activation, and nothing in this
     * enum moves a stage back to an open one.
     */
    DORMANT(
        orderIndex = 10, defaultProbabilityPct = 0, displayLabel = "Dormant", isClosed = true,
        entryCriteria = listOf("Opportunity paused with re-engagement trigger defined"),
        exitCriteria = listOf("Re-activated when customer readiness or timing changes")
    )
}
