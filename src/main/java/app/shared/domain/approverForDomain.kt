package app.shared.domain

/**
 * The canonical approver for a growth approval domain, fixed in code and never taken from input.
 * ARIA owns no domain, so it can never approve its own requests.
 */
fun approverForDomain(domain: ApprovalDomain): String = when (domain) {
    // The when has no else branch, so adding an approval domain fails compilation until it is
    // given an approver here.
    ApprovalDomain.COMPANY_STRATEGY, ApprovalDomain.NORTH_STAR -> "colter"
    ApprovalDomain.BRAND -> "ezra"
    ApprovalDomain.PRODUCT, ApprovalDomain.SECURITY, ApprovalDomain.PRIVACY -> "axiom"
    ApprovalDomain.COMMERCIAL -> "rhys"
    ApprovalDomain.PRICING, ApprovalDomain.BUDGET -> "calder"
    ApprovalDomain.LEGAL -> "founder"
    ApprovalDomain.COMMUNITY -> "juno"
    ApprovalDomain.INTELLIGENCE -> "orion"
}
