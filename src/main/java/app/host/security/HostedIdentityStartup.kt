/*
 * Two startup checks for hosted identity. The first reads customer portal identity settings from
 * the environment and throws a HostedIdentityConfigurationException with a distinct code at the
 * first missing piece. The second runs inside one database transaction: it reconciles the security
 * audit, verifies its chain, may provision founder membership, then verifies the chain again.
 */
package app.host.security

import app.host.persistence.Database
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.RuntimeEntitlementGate

/**
 * Checks run in a fixed order and stop at the first failure, so only one missing setting is
 * reported per start.
 */
fun requireHostedCustomerPortalIdentityConfiguration(env: Map<String, String> = System.getenv()) {
    val api = EntraIdConfig.fromCustomerPortalEnv(env)
        ?: throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_ENTRA_API_NOT_CONFIGURED",
            message = "Hosted customer portal API validation is not configured",
        )
    // A blank value counts as missing, just as null does.
    if (api.requiredScope.isNullOrBlank()) {
        throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_SCOPE_NOT_CONFIGURED",
            message = "Hosted customer portal API validation requires an explicit delegated scope",
        )
    }
    if (api.requiredAuthorizedParty.isNullOrBlank()) {
        throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_AUTHORIZED_PARTY_NOT_CONFIGURED",
            message = "Hosted customer portal API validation requires an explicit browser client",
        )
    }
    val browser = CustomerPortalAuthConfig.fromEnv(env)
        ?: throw HostedIdentityConfigurationException(
            code = "CUSTOMER_PORTAL_AUTH_NOT_CONFIGURED",
            message = "Customer portal browser authentication is not configured",
        )
    // Reached only after all four presence checks pass.
    validateCustomerPortalIdentityConfiguration(api, browser)
}

fun initializeHostedIdentityStore(
    database: Database,
    gate: RuntimeEntitlementGate,
    auditProvider: () -> SecurityAuditService,
    provisionFounderMembership: () -> Unit,
    env: Map<String, String> = System.getenv(),
) {
    database.transaction {
        // The audit service comes from the provider inside the transaction, not before it.
        val audit = auditProvider()
        audit.reconcileAtStartup(env)
        // Verification comes before provisioning, so founder membership is never provisioned on a
        // chain that already fails.
        if (!audit.verifyChain()) {
            throw HostedIdentityConfigurationException(
                code = "SECURITY_AUDIT_CHAIN_INVALID",
                message = "Hosted security audit chain failed integrity verification",
            )
        }

        // Portal-only gates skip founder provisioning unless a founder
        // membership is explicitly configured.
        if (gate !is CustomerPortalOnlyRuntimeEntitlementGate ||
            FounderHqMembershipConfig.isConfigured(env)
        ) {
            provisionFounderMembership()
        }
        // Checks again after provisioning, so a chain that fails verification after that step also
        // stops startup.
        if (!audit.verifyChain()) {
            throw HostedIdentityConfigurationException(
                code = "SECURITY_AUDIT_CHAIN_INVALID",
                message = "Hosted security audit chain failed integrity verification",
            )
        }
    }
}
