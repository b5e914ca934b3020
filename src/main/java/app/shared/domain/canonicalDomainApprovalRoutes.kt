package app.shared.domain

/** One owning executive per claim domain; EZRA owns only BRAND. */
val canonicalDomainApprovalRoutes: List<DomainApprovalRoute> = listOf(
    DomainApprovalRoute(domain = ClaimDomain.BRAND, owningExecutive = "ezra"),
    DomainApprovalRoute(domain = ClaimDomain.PRODUCT, owningExecutive = "axiom"),
    DomainApprovalRoute(domain = ClaimDomain.SECURITY, owningExecutive = "axiom"),
    DomainApprovalRoute(domain = ClaimDomain.FINANCIAL, owningExecutive = "calder"),
    DomainApprovalRoute(domain = ClaimDomain.COMMERCIAL, owningExecutive = "rhys"),
    DomainApprovalRoute(domain = ClaimDomain.MARKET, owningExecutive = "orion"),
    DomainApprovalRoute(domain = ClaimDomain.LEGAL, owningExecutive = "founder"),
    DomainApprovalRoute(domain = ClaimDomain.COMMUNITY, owningExecutive = "juno"),
    DomainApprovalRoute(domain = ClaimDomain.COMPANY_STRATEGY, owningExecutive = "colter"),
)
