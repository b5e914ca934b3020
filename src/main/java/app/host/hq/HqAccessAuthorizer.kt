/*
 * Decides whether an authenticated human may reach Founder HQ endpoints, and in which tenant.
 * Hosted mode resolves the caller's single external tenant through ProductionTenantResolver. Local
 * mode only checks the caller's membership list. requireHqAccess turns the three resolution
 * outcomes into one of two results. It either returns an access context, after attaching the
 * caller's authorization headers and writing a success audit record, or it sends an error response
 * and returns null, and the route must then stop.
 */
package app.host.hq

import app.host.security.AuditResult
import app.host.security.ProductionTenantResolver
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantDenialReason
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import java.sql.SQLException

class HqAccessAuthorizer private constructor(
    private val hostedMode: Boolean,
    private val tenantResolver: ProductionTenantResolver?,
    private val targetTenantId: String?,
    private val audit: SecurityAuditService?,
    private val policyVersion: String?,
) {
    /**
     * Hosted mode needs both a resolver and a target tenant, so construction fails without them;
     * that is why resolve can later call requireNotNull on both.
     */
    init {
        if (hostedMode) {
            require(tenantResolver != null) { "Hosted Founder HQ requires a tenant resolver" }
            require(!targetTenantId.isNullOrBlank()) { "Hosted Founder HQ tenant id is required" }
        }
    }

    fun resolve(human: AuthenticatedHuman): HqAccessResolution {
        // Customer native sessions never satisfy an HQ endpoint.
        if (human.issuer == "colter-native-customer-session") {
            return HqAccessResolution.Denied
        }

        if (!hostedMode) {
            // Local mode uses the configured tenant, or if there is none, the first non-blank
            // membership. For example, with no configured tenant and memberships ["a","b"], "a" is
            // chosen and passes the contains check, while a configured "x" that is not in the list
            // is denied.
            val tenantId = targetTenantId ?: human.tenantMemberships.firstOrNull()?.takeIf(String::isNotBlank)
                ?: return HqAccessResolution.Denied
            return if (human.tenantMemberships.contains(tenantId)) {
                HqAccessResolution.Authorised(HqAccessContext(tenantId, human))
            } else {
                HqAccessResolution.Denied
            }
        }

        // Hosted mode accepts only a caller with exactly one non-blank membership; zero or several
        // memberships are denied before the resolver runs.
        val externalTenantId = human.tenantMemberships.singleOrNull()?.takeIf { it.isNotBlank() }
            ?: return HqAccessResolution.Denied
        val resolved = requireNotNull(tenantResolver).resolve(human.userId, externalTenantId, requireNotNull(targetTenantId))
        return when (resolved) {
            is TenantContextResolution.Resolved -> {
                val context = resolved.context
                HqAccessResolution.Authorised(
                    HqAccessContext(
                        tenantId = context.tenantExternalId,
                        human = human.copy(
                            tenantMemberships = listOf(context.tenantExternalId),
                            roles = context.roles,
                        )
                    )
                )
            }
            is TenantContextResolution.Denied -> if (resolved.reason == TenantDenialReason.MEMBERSHIP_UNAVAILABLE) {
                HqAccessResolution.Unavailable
            } else {
                HqAccessResolution.Denied
            }
        }
    }

    /**
     * Without an audit service this does nothing. With one, an SQLException thrown here is caught
     * by requireHqAccess and turns the request into a 503.
     */
    internal fun recordAccess(context: HqAccessContext, path: String) {
        audit?.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = context.tenantId,
            userId = context.human.userId,
            result = AuditResult.SUCCESS,
            subject = path,
            policyVersion = policyVersion,
            message = "Founder HQ application membership resolved",
        )
    }

    companion object {
        fun hosted(
            tenantResolver: ProductionTenantResolver,
            tenantId: String = "colter-hq",
            audit: SecurityAuditService? = null,
            policyVersion: String? = null,
        ): HqAccessAuthorizer =
            HqAccessAuthorizer(
                hostedMode = true,
                tenantResolver = tenantResolver,
                targetTenantId = tenantId,
                audit = audit,
                policyVersion = policyVersion,
            )

        /**
         * Local mode has no resolver and no audit service, so recordAccess never writes anything.
         */
        fun local(tenantId: String? = null): HqAccessAuthorizer =
            HqAccessAuthorizer(
                hostedMode = false,
                tenantResolver = null,
                targetTenantId = tenantId,
                audit = null,
                policyVersion = null,
            )
    }
}

/**
 * Returns the access context for the route, or null after responding itself: 401 without a
 * principal, 403 when denied, and 503 when membership or auditing is unavailable.
 */
internal suspend fun ApplicationCall.requireHqAccess(authorizer: HqAccessAuthorizer): HqAccessContext? {
    val principal = securityPrincipal() ?: run {
        response.status(HttpStatusCode.Unauthorized)
        respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        return null
    }
    return when (val resolution = authorizer.resolve(principal.human)) {
        is HqAccessResolution.Authorised -> try {
            val authorization = request.headers[HttpHeaders.Authorization]
            // Only a non-empty bearer token is passed on as staff authorization.
            val staffAuthorization = request.headers["X-Colter-Staff-Authorization"]
                ?.trim()
                ?.takeIf { it.startsWith("Bearer ") && it.removePrefix("Bearer ").isNotBlank() }
            // The audit write runs after the headers are attached and before the context is
            // returned, so a failed audit refuses access instead of letting it through unrecorded.
            resolution.context
                .copy(callerAuthorization = authorization, staffCallerAuthorization = staffAuthorization)
                .also { authorizer.recordAccess(it, request.path()) }
        } catch (_: SQLException) {
            application.environment.log.warn("Founder HQ security audit store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("SECURITY_AUDIT_UNAVAILABLE", "Founder HQ access could not be audited"))
            null
        }
        HqAccessResolution.Denied -> {
            response.status(HttpStatusCode.Forbidden)
            respond(ErrorResponse("TENANT_REQUIRED", "principal is not a member of the Founder HQ tenant"))
            null
        }
        HqAccessResolution.Unavailable -> {
            application.environment.log.warn("Founder HQ membership store is unavailable")
            response.status(HttpStatusCode.ServiceUnavailable)
            respond(ErrorResponse("TENANT_MEMBERSHIP_UNAVAILABLE", "Founder HQ membership cannot be verified"))
            null
        }
    }
}
