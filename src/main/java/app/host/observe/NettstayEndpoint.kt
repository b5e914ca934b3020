/*
 * Lists every path the connector may GET and how each is reached; execute accepts only these paths
 * plus the two login handshake paths.
 */
package app.host.observe

enum class NettstayEndpoint(
    val path: String,
    val requiresAuthentication: Boolean = true,
    val requiresObservationToken: Boolean = false
) {
    /**
     * HEALTH and COMPANY_OBSERVATION are the only entries sent without session cookies;
     * COMPANY_OBSERVATION needs the bearer token instead, and all others default to requiring
     * authentication.
     */
    HEALTH("/health", requiresAuthentication = false),
    COMPANY_OBSERVATION(
        "/api/observe/company",
        requiresAuthentication = false,
        requiresObservationToken = true
    ),
    AUTH_ME("/api/auth/me"),
    PROPERTIES("/api/properties"),
    FINANCE_INCOME("/api/finance/income"),
    FINANCE_EXPENSES("/api/finance/expenses"),
    FINANCE_SUMMARY("/api/finance/summary"),
    TAX_SUMMARY("/api/tax/summary"),
    TAX_RULES("/api/tax/rules"),
    BILLING_ENTITLEMENT("/api/billing/entitlement"),
    INSIGHTS_HEALTH("/api/insights/health-portfolio"),
    INSIGHTS_PERFORMANCE("/api/insights/performance"),
    INSIGHTS_FORECAST("/api/insights/forecast"),
    INSIGHTS_ANOMALIES("/api/insights/anomalies"),
    INTEGRATION_CONNECTORS("/api/integrations/connectors"),
    INTEGRATION_RUNS("/api/integrations/runs")
}
