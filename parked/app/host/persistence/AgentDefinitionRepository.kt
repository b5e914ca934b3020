package app.host.persistence

import app.shared.contracts.http.AgentScope

/** Admits only a missing or personal scope without an organisation tenant; organisation publication stays closed. */
internal fun requirePersonalAgentScope(scope: AgentScope?, organisationTenantId: String?) {
    // && binds tighter than ||, so any organisation tenant rejects even a personal or missing
    // scope.
    if (scope != null && scope != AgentScope.PERSONAL || organisationTenantId != null) {
        throw AgentActionRejectedException(
            "ORG_AGENT_AUTHORITY_UNAVAILABLE",
            "Organisation Agent publication requires governed BUSINESS-tenant approval, versioning and audit. " +
                "This Host cannot publish or convert a personal Agent.",
        )
    }
}
