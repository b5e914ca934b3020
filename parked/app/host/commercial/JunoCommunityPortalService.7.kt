package app.host.commercial

/**
 * Holds the fixed mandate and content contexts for JUNO; both builders are private and take no
 * input, so results never vary between calls.
 */
class JunoCommunityPortalService {

    /**
     * The boundary list reads as a chain from ARIA to CALDER, so its order carries meaning and
     * should be kept when entries are added.
     */
    private fun canonicalMandate(): JunoExecutiveMandateDto {
        // The mandate is fixed in code rather than loaded, so every call returns the same charter;
        // changing ownership means editing these lists, and an area listed under
        // junoOwnsOperationally should not also appear under another executive's commercial
        // authority.
        return JunoExecutiveMandateDto(
            junoOwnsOperationally = listOf(
                "community strategy",
                "audience relationships",
                "community interactions",
                "comment/reply handling",
                "inbound social conversations",
                "ongoing audience engagement",
                "relationship continuity",
                "advocacy",
                "community health",
                "sentiment signals",
                "community questions",
                "feedback capture",
                "recurring audience themes",
                "identifying advocates",
                "identifying detractors / reputational concerns",
                "detecting commercial intent in community interactions",
                "escalation to RHYS",
                "feedback to ARIA",
                "coordination with EZRA for brand-sensitive responses",
                "community memory",
                "interaction analytics",
                "response prioritisation"
            ),
            junoDoesNotOwnCommercialAuthority = mapOf(
                "EZRA" to listOf("brand strategy", "public positioning", "editorial strategy", "original company posts", "public campaign creative"),
                "ARIA" to listOf("acquisition strategy", "growth experiments", "funnel optimisation", "campaign objectives"),
                "RHYS" to listOf("sales", "qualification of commercial opportunities", "pipeline", "proposals", "closing"),
                "CALDER" to listOf("financial truth", "pricing economics", "finance")
            ),
            junoAndEzraBoundary = listOf(
                "ARIA -> determines the growth objective",
                "EZRA -> creates branded external communication",
                "JUNO -> manages audience/community interaction resulting from it",
                "RHYS -> receives interactions that become legitimate commercial opportunities",
                "CALDER -> supplies canonical financial truth where necessary"
            ),
            l1And2CostProfile = "Reuses existing COLTER SQLite/T-SQL commercial & executive governance infrastructure; zero external SaaS spend.",
            linkedIn3ComponentProfile = "Reuses EZRA's LinkedIn OAuth/REST adapter architecture once LinkedIn provider approval is granted; no second LinkedIn stack."
        )
    }

    /**
     * Each entry's approvedClaims and prohibitedClaims bound what a community reply may say about
     * that content; a reply touching pricing must stay within the stated figures, where NZ$2,500
     * plus 15% GST gives NZ$2,875.00.
     */
    private fun canonicalEzraContentContexts(): List<JunoEzraContentContextDto> {
        // The first two entries share a campaign but stay at WAITING_PROVIDER_APPROVAL with a
        // staged destination, while the FAQ document is already PRODUCTION_ACTIVE;
        // contentIdOrPostId may hold a post id or a file name, so it should not be parsed as
        // either.
        return listOf(
            JunoEzraContentContextDto(
                contentIdOrPostId = "post-calder-cfo-launch-1",
                campaignId = "camp-calder-cfo-nz-01",
                messagingAngle = "Why AI executives need persistent responsibility and deterministic financial truth",
                approvedAudience = "NZ mid-market CFOs, Chief Executives, and Operations Leaders",
                approvedClaims = "CALDER governs financial truth, invoice state, and deterministic spend gates alongside human leadership; initial AI Maturity & Cyber Posture Assessment is NZ$2,500 + GST (NZ$2,875.00 incl. GST).",
                prohibitedClaims = "Never claim autonomous statutory tax filing, unapproved spend execution, or unverified customer logos.",
                destination = "linkedin_company_page_staged",
                currentProviderStatus = "WAITING_PROVIDER_APPROVAL"
            ),
            JunoEzraContentContextDto(
                contentIdOrPostId = "post-calder-cfo-launch-2",
                campaignId = "camp-calder-cfo-nz-01",
                messagingAngle = "How COLTER's executive operating chain connects growth, brand, community, revenue, and finance",
                approvedAudience = "NZ B2B founders and executive teams",
                approvedClaims = "Every COLTER executive operates within an explicit charter, authority policy, and append-only audit trail.",
                prohibitedClaims = "Never claim unreviewed autonomous external posting or cold-spam automation.",
                destination = "linkedin_company_page_staged",
                currentProviderStatus = "WAITING_PROVIDER_APPROVAL"
            ),
            JunoEzraContentContextDto(
                contentIdOrPostId = "p44b-faq-v1.pdf",
                campaignId = "camp-calder-cfo-nz-01",
                messagingAngle = "COLTER Executive Governance & AI Maturity Assessment Single-Page FAQ",
                approvedAudience = "Prospective NZ customers and community members",
                approvedClaims = "Explains the 4-domain AI Maturity & Cyber Posture Assessment, PO/invoice onboarding support, and founder-governed authority gates.",
                prohibitedClaims = "No custom SLA or discount commitments without RHYS/CALDER/Founder approval.",
                destination = "colter_portal_and_website",
                currentProviderStatus = "PRODUCTION_ACTIVE"
            )
        )
    }
}
