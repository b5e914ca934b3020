/*
 * Holds one buyer segment as an immutable, serializable record. The first nine properties must be
 * supplied for each segment. Every later property has a default describing the same cross-sector
 * small-business finance profile, so segments built without overrides share that text and differ
 * only in identity, targeting and offer.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer. Under the default Json settings, properties
 * equal to their defaults are left out on encoding and filled back in on decoding, so input needs
 * only the nine required fields. Because estimatedConversionPriority is a plain String, no ranking
 * or allowed set of values is enforced.
 */
@Serializable
data class AriaIcpSegment(
    val segmentId: String,
    val name: String,
    val companyProfile: String,
    val geography: String,
    val decisionMakerRoles: List<String>,
    val corePainPoints: List<String>,
    val buyingTriggers: List<String>,
    val recommendedOffer: String,
    val estimatedConversionPriority: String,
    val industry: String = "Cross-Sector SME & Advisory (SaaS, Professional Services, Franchise, Retail)",
    val companySize: String = "10 to 100 employees (NZ$2M to NZ$25M turnover)",
    val buyerRole: String = "Founder, Managing Director, CEO, CFO, or Principal Fractional CFO",
    val problem: String = "Operating from backward-looking accounting exports without a rolling 12-month cash runway forecast or rapid hiring/cost scenario comparison.",
    val trigger: String = "Upcoming board meeting, hiring commitment, supplier cost increase, or lender covenant review.",
    val currentAlternative: String = "Manual spreadsheets exported from Xero/CSV or high-cost ad-hoc advisory hours.",
    val expectedValue: String = "Reconciled 12-month cash and margin forecast, side-by-side scenario comparisons, and downloadable HTML/PDF CFO Board Pack.",
    val objections: List<String> = listOf(
        "Concern that AI financial tools invent numbers or lack ledger auditability",
        "Reluctance to add another complex software implementation"
    ),
    val buyingConstraints: List<String> = listOf(
        "Requires transparent monthly pricing (NZ$299.00/month excl. GST) with zero long-term lock-in",
        "Must work directly with existing Xero or CSV financial exports"
    ),
    val likelyAcquisitionChannels: List<String> = listOf(
        "Website Direct & Sample Board Pack Conversion Funnel",
        "Fractional CFO & Advisory Partner Channel",
        "Founder-Led & Company LinkedIn Authority (gated on EZRA_LINKEDIN_GATE)",
        "Governed Public-Source Prospect Identification (RHYS handoff)"
    ),
    val evidenceClassification: String = "EVIDENCE_BACKED_COMPANY_BRAIN_AND_ORION_RESEARCH",
    val evidenceSources: List<String> = listOf(
        "/Company/Growth/Acquisition/CALDER-CFO-Commercial-Acquisition-Launch.md",
        "/Executives/Rhys/Evidence/p44b/prospect-research.json"
    )
)
