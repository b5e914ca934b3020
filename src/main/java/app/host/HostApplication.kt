/*
 * Starts the host process and wires its HTTP surface. main either validates hosted storage and
 * configuration or takes the desktop data-directory lock, optionally starts a separate
 * phone-pairing listener, and then runs the main Netty server with Application.module. module
 * installs JSON, error mapping and WebSockets, then mounts either a reduced customer-portal-only
 * route set or the full route set, taking test collaborators from application attributes when
 * present. protectRoutes installs a Plugins-phase interceptor on the routing. For each request it
 * decides whether the path is public, is authenticated by the signed-in local account, or must be
 * validated against an identity provider chosen by path family, and it audits that outcome. The
 * call-based path classifiers below carry that decision, and each compares the request URI with
 * its query string removed.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.account.NativeCustomerPrincipalResolutionException
import app.host.account.NativeCustomerPrincipalResolver
import app.host.account.PersonalExecutionDeniedException
import app.host.account.accountAuthRoutes
import app.host.account.isNativeCustomerRegistrationPath
import app.host.account.requireApplicationAccount
import app.host.agent.AgentResponseRuntime
import app.host.agent.agentRoutes
import app.host.attachment.AttachmentService
import app.host.attachment.attachmentRoutes
import app.host.commercial.CalderDevelopmentNativeBridge
import app.host.commercial.agentStoreRoutes
import app.host.conversation.ConversationService
import app.host.conversation.CustomerExecutiveChatAuthority
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.conversationRoutes
import app.host.document.chatDocumentRoutes
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.discoveredManifests
import app.host.governance.DurableStorageUnavailableException
import app.host.governance.storageRoutes
import app.host.hq.companyOperatingRoutes
import app.host.hq.hostedApprovalGovernanceRoutes
import app.host.hq.hqCommandRoutes
import app.host.hq.hqFounderSnapshotRoutes
import app.host.hq.hqJunoRoutes
import app.host.hq.hqLiveObserveRoutes
import app.host.hq.hqNettstayShadowRoutes
import app.host.hq.hqOrionRoutes
import app.host.hq.hqRhysRoutes
import app.host.hq.hqRoutes
import app.host.mentalthinking.mentalThinkingAndContextRoutes
import app.host.module.capabilityRoutes
import app.host.module.commercialRoutes
import app.host.module.connectionRoutes
import app.host.module.moduleRoutes
import app.host.module.controlplane.CommercialEnforcementConfigurationException
import app.host.ops.opsRoutes
import app.host.orchestration.instructionExecutionRoutes
import app.host.orchestration.orchestrationRoutes
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.HostedConnectionRecoveryInProgressException
import app.host.provider.modelRoutes
import app.host.provider.providerRoutes
import app.host.remote.LanAddress
import app.host.remote.PairingPortStore
import app.host.remote.PairingTokenIssuer
import app.host.remote.RemoteRuntime
import app.host.remote.installTrustedDeviceGate
import app.host.remote.pairingDeviceRoute
import app.host.remote.pairingManualCodeRoute
import app.host.remote.pairingPayloadRoute
import app.host.remote.remoteHandshakeRoutes
import app.host.remote.remoteLanOperationRoutes
import app.host.remote.remoteRoutes
import app.host.search.searchRoutes
import app.host.security.AuditResult
import app.host.security.AuthIdentityProvider
import app.host.security.CustomerAccessDiagnostics
import app.host.security.CustomerPortalAuthConfig
import app.host.security.FounderHqAuthConfig
import app.host.security.HostedIdentityConfigurationException
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.SecurityPrincipal
import app.host.security.customerPortalAuthRoutes
import app.host.security.founderHqAuthRoutes
import app.host.security.isCustomerNativeAuthPath
import app.host.security.isDesktopNativeAuthPath
import app.host.security.respondAuthenticationFailure
import app.host.security.securityActionRoutes
import app.host.security.securityGovernanceRoutes
import app.host.security.securityPrincipalKey
import app.host.seed.localAiFirstRunRoutes
import app.host.session.gitSessionRoutes
import app.host.skill.skillRoutes
import app.host.social.ezraSocialPlatformRoutes
import app.host.social.isPublicEzraSocialOAuthCallbackPath
import app.host.web.hostedWebRoutes
import app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CoordinationGateResult
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.callid.CallId
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.intercept
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.sql.SQLException
import java.time.Instant
import java.util.Locale
import kotlin.system.exitProcess

// Attribute names through which tests inject collaborators into the module; ignored in hosted mode.
const val TEST_AUTH_BYPASS: String = "app.host.test.authBypass"

/**
 * This is read in two places: module reads it from application attributes to decide whether an
 * application account is required, and protectRoutes reads the copy that module puts on the
 * routing attributes.
 */
const val TEST_SECURITY_PRINCIPAL: String = "app.host.test.securityPrincipal"

const val TEST_CONVERSATION_SERVICE: String = "app.host.test.conversationService"
const val TEST_BROADCASTER: String = "app.host.test.broadcaster"
const val TEST_AGENT_RUNTIME: String = "app.host.test.agentRuntime"

const val TEST_ATTACHMENT_SERVICE: String = "app.host.test.attachmentService"

/**
 * These two repositories are consulted only when a test conversation service is injected without a
 * test agent runtime; module then builds its own agent runtime over them.
 */
const val TEST_CONVERSATION_REPOSITORY: String = "app.host.test.conversationRepository"
const val TEST_AGENT_RUN_REPOSITORY: String = "app.host.test.agentRunRepository"
const val TEST_REMOTE_RUNTIME: String = "app.host.test.remoteRuntime"
const val TEST_ACCOUNT_AUTH_COORDINATOR: String = "app.host.test.accountAuthCoordinator"
/**
 * When present, this replaces the native customer principal resolver that module would otherwise
 * reuse or build.
 */
const val TEST_NATIVE_CUSTOMER_PRINCIPAL_RESOLVER: String =
    "app.host.test.nativeCustomerPrincipalResolver"
/**
 * Supplies the bridge that the conversation routes obtain lazily; without it, test runs with an
 * injected service get none and other desktop runs get the runtime's bridge.
 */
const val TEST_DEVELOPMENT_FINANCIAL: String = "app.host.test.developmentFinancial"

/**
 * Only POST requests to exactly these paths skip authentication; a trailing slash or a sub-path
 * does not match.
 */
private val publicAssessmentRespondentPaths: Set<String> = setOf(
    "/api/respondent/assessment/open",
    "/api/respondent/assessment/responses",
    "/api/respondent/assessment/complete",
)

/**
 * Matches "/api/tenants/t1/agent-store" and "/api/tenants/t1/agent-store/items", but not
 * "/api/tenants/t1/agent-storefront" or a tenant segment containing a slash.
 */
private val TENANT_AGENT_STORE_API_PATH = Regex("^/api/tenants/[^/]+/agent-store(?:/.*)?$")

/**
 * Wires the hosted auth configuration routes plus the request guard, with no general identity
 * provider. Because protectRoutes receives idp = null, any path outside the customer-portal, staff
 * control-plane, staff-fallback and founder HQ families resolves to no provider and gets 401
 * "no_idp". If all three providers passed here are null, the guard takes the hosted fail-closed
 * branch instead.
 */
fun Routing.hostedPortalAuthRoutes(
    founderConfig: FounderHqAuthConfig?,
    customerConfig: CustomerPortalAuthConfig?,
    customerPortalIdp: AuthIdentityProvider?,
    staffControlPlaneIdp: AuthIdentityProvider?,
    audit: SecurityAuditService?,
    policyVersion: String,
    founderHqIdp: AuthIdentityProvider? = null,
) {
    // The second argument is true only when no founder HQ provider was supplied.
    founderHqAuthRoutes(founderConfig, founderHqIdp == null)
    customerPortalAuthRoutes(customerConfig)
    protectRoutes(
        idp = null,
        customerPortalIdp = customerPortalIdp,
        audit = audit,
        policyVersion = policyVersion,
        hostedMode = true,
        staffControlPlaneIdp = staffControlPlaneIdp,
        founderHqIdp = founderHqIdp,
    )
}

// Resolves the native customer principal for a signed-in local account and stores it on the call.
// Returns false when a denial response has already been sent.
private suspend fun ApplicationCall.attachNativeCustomerPrincipal(
    resolver: NativeCustomerPrincipalResolver?,
    session: AccountAuthStatus.SignedIn,
): Boolean {
    // With no resolver, the signed-in session alone is enough and no principal is attached to the
    // call.
    if (resolver == null) return true
    // Sign-out stays reachable even when the native principal cannot be resolved.
    if (request.local.method == HttpMethod.Post &&
        request.local.uri.substringBefore("?") == "/api/account/auth/logout"
    ) return true
    // Only the resolution exception is caught; any other exception propagates out of the
    // interceptor to the StatusPages handlers installed by module.
    try {
        attributes.put(securityPrincipalKey, resolver.resolve(session))
        return true
    } catch (denied: NativeCustomerPrincipalResolutionException) {
        val customerMessage = denied.customerMessage ?: "Native Executive authority could not be verified; retry after checking the account and Control Plane"
        // The HTTP status is taken from the exception's numeric status, and its code is passed
        // through unchanged; the fallback message is used only when the exception carries none.
        respond(HttpStatusCode.fromValue(denied.status), ErrorResponse(denied.code, customerMessage))
        return false
    }
}

/**
 * Installs at most one Plugins-phase interceptor on this routing, and reads the test seams from
 * this Routing's attributes rather than the application's. The default nativePrincipals is built
 * only when a local account coordinator is given. Without one, signed-in sessions are accepted
 * with no native principal attached.
 */
fun Routing.protectRoutes(
    idp: AuthIdentityProvider?,
    customerPortalIdp: AuthIdentityProvider? = null,
    audit: SecurityAuditService? = null,
    policyVersion: String = "sec-1.0",
    hostedMode: Boolean = false,
    staffControlPlaneIdp: AuthIdentityProvider? = null,
    founderHqIdp: AuthIdentityProvider? = null,
    localAccount: AccountAuthCoordinator? = null,
    nativePrincipals: NativeCustomerPrincipalResolver? = localAccount?.let { account ->
        NativeCustomerPrincipalResolver(
            CustomerExecutiveChatAuthority(account),
            account::currentApplicationSessionGeneration,
            audit,
            policyVersion,
        )
    },
) {
    // Bypass requires the attribute to be exactly true; a missing or false value leaves the normal
    // checks in place.
    val bypass = !hostedMode && attributes.getOrNull(AttributeKey<Boolean>(TEST_AUTH_BYPASS)) == true
    // The test-only principal seam is never honoured in hosted mode.
    val testPrincipal = if (hostedMode) null else attributes.getOrNull(
        AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL),
    )
    // Because && binds tighter than ||, this reads as (no provider of any kind) || bypass. A
    // desktop test bypass therefore skips provider validation even when providers are configured.
    if (idp == null && customerPortalIdp == null && staffControlPlaneIdp == null && founderHqIdp == null || bypass) {
        // No identity provider wired (or test bypass). Hosted mode fails closed apart from
        // public probes and the SPA shell; the desktop either uses an injected test principal
        // or requires a signed-in local account.
        if (hostedMode) {
            // Example: GET /api/health or GET /index.html passes, while POST /api/conversations
            // gets 401 "no_idp". finish() stops the pipeline, so no route handler runs after the
            // response.
            intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
                if (isPublicProbeOrSpaShell(context)) return@intercept
                context.response.status(HttpStatusCode.Unauthorized)
                context.respond(ErrorResponse("no_idp", "identity provider not configured", null))
                finish()
            }
            return
        }
        // With bypass set and no test principal, neither this interceptor nor the next one is
        // installed, so every request reaches its route with no principal attached.
        if (testPrincipal != null) {
            intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
                context.attributes.put(securityPrincipalKey, testPrincipal)
                // A LOGIN success is audited on every request, under the principal's first tenant
                // membership, or "_default" when it has none.
                audit?.record(
                    SecurityAuditType.LOGIN,
                    testPrincipal.human.tenantMemberships.firstOrNull() ?: "_default",
                    testPrincipal.human.userId,
                    null,
                    null,
                    null,
                    policyVersion,
                    AuditResult.SUCCESS,
                    null,
                    "authenticated (test/local-dev principal)",
                    Instant.now(),
                )
            }
        }
        if (!bypass && testPrincipal == null) {
            intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
                // Bootstrap paths are exempt here so that sign-in can begin before any session
                // exists.
                if (!isPublicProbeOrSpaShell(context) && !isLocalAccountBootstrap(context)) {
                    // status() is read on each request, so the current sign-in state applies to
                    // every call; any status other than SignedIn counts as not signed in.
                    val session = localAccount?.status() as? AccountAuthStatus.SignedIn
                    if (session == null) {
                        context.response.status(HttpStatusCode.Unauthorized)
                        context.respond(
                            ErrorResponse(
                                code = "ACCOUNT_REQUIRED",
                                message = "Sign in to your Halden account to continue",
                            ),
                        )
                        finish()
                    } else if (!context.attachNativeCustomerPrincipal(nativePrincipals, session)) {
                        finish()
                    }
                }
            }
        }
        return
    }
    // This path runs when at least one provider is configured and no bypass is active. Each
    // request passes through a fixed order: public paths, desktop bootstrap, local-account
    // session, provider selection, token validation, audit, and finally the hosted desktop-storage
    // block.
    intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
        // Public probes and the SPA shell pass before token validation.
        if (isPublicProbeOrSpaShell(context)) return@intercept
        // Bootstrap paths are exempt only on the desktop; in hosted mode they go through token
        // validation.
        if (!hostedMode && isLocalAccountBootstrap(context)) return@intercept
        val path = context.request.local.uri.substringBefore("?")
        // On the desktop without a general IdP the local account session authenticates the
        // request, except for staff control-plane calls and customer-portal calls that either
        // carry a bearer token or are not part of the account/support/developer/agent-store set.
        val usesLocalAccount = !hostedMode && idp == null && !isStaffControlPlaneApi(context) &&
            (!isCustomerPortalApi(context) ||
                (path.startsWith("/api/account/") || isCustomerSupportApiPath(path) ||
                    path == "/api/developer-programme" || path.startsWith("/api/developer-programme/") ||
                    isAgentStoreApiPath(path)) &&
                context.request.headers[HttpHeaders.Authorization] == null)
        // Examples on the desktop with no general IdP: GET /api/conversations is not a portal API,
        // so the local session authenticates it. GET /api/account/profile without an Authorization
        // header also uses the session. The same call with a bearer header, or GET /api/portal/x,
        // falls through to the customer portal provider.
        if (usesLocalAccount) {
            val session = localAccount?.status() as? AccountAuthStatus.SignedIn
            if (session == null) {
                context.response.status(HttpStatusCode.Unauthorized)
                context.respond(
                    ErrorResponse(
                        code = "ACCOUNT_REQUIRED",
                        message = "Sign in to your Halden account to continue",
                    ),
                )
                finish()
            } else if (!context.attachNativeCustomerPrincipal(nativePrincipals, session)) {
                finish()
            }
            // Requests authenticated this way skip the LOGIN and failed-login audit below.
            return@intercept
        }
        // These HQ families may fall back to the founder or staff issuer, and the flag is also
        // passed to principal resolution together with the staff provider.
        val staffFallbackRuntimeApi = isHqRhysApi(context) || isHqJunoApi(context) ||
            isHqOrionApi(context) || isHqCompanyApi(context)
        // Each API family is validated against its own issuer.
        val provider = when {
            // Branch order matters, because the deliverable upload path also matches the
            // customer-portal family and must be tested first. A POST to that path for order 42
            // uses the staff control-plane issuer when configured, then the portal issuer, then
            // the general one. A GET on the same path is an ordinary portal API and uses only the
            // portal issuer.
            isStaffSorenDeliverableUploadApi(context) ->
                staffControlPlaneIdp ?: customerPortalIdp ?: idp
            isStaffControlPlaneApi(context) -> staffControlPlaneIdp
            isCustomerPortalApi(context) -> customerPortalIdp
            // Example: GET /api/hq/company/x tries idp first, then the founder HQ issuer, then the
            // staff issuer.
            staffFallbackRuntimeApi -> idp ?: founderHqIdp ?: staffControlPlaneIdp
            // Example: GET /api/ops/incidents or POST /api/approvals/a1/decide uses idp, falling
            // back to the founder HQ issuer.
            isFounderHqRuntimeApi(context) -> idp ?: founderHqIdp
            else -> idp
        }
        // A path family whose provider is not configured is refused with 401, not passed through.
        val resolvedProvider = provider ?: run {
            context.response.status(HttpStatusCode.Unauthorized)
            context.respond(
                ErrorResponse("no_idp", "identity provider not configured", null),
            )
            finish()
            return@intercept
        }
        // measure returns the block's value, so principal is whatever resolveProtectedPrincipal
        // yields, with null meaning the token was not accepted.
        val principal = CustomerAccessDiagnostics.measure(
            context,
            CustomerAccessDiagnostics.Stage.TOKEN_VALIDATION,
        ) {
            resolveProtectedPrincipal(resolvedProvider, staffFallbackRuntimeApi, staffControlPlaneIdp)
        }
        if (principal != null) {
            if (audit != null) {
                val human = principal.human
                // A SQLException from the audit write is handled according to mode; other
                // exception types propagate.
                try {
                    CustomerAccessDiagnostics.measure(context, CustomerAccessDiagnostics.Stage.SECURITY_AUDIT) {
                        LoginAuditAction(audit, hostedMode, human, policyVersion)()
                    }
                } catch (failure: SQLException) {
                    // On the desktop the failure is rethrown and reaches the StatusPages handlers.
                    if (!hostedMode) throw failure
                    // Hosted authentication is not accepted unless its audit write succeeds.
                    if (failure is HostedConnectionRecoveryInProgressException) {
                        // This exception type is a SQLException subtype, since it arrives through
                        // the catch above. It is answered as storage still starting rather than
                        // with the 503 below.
                        CustomerAccessDiagnostics.storageStarting(context, failure)
                        finish()
                        return@intercept
                    }
                    context.respond(
                        HttpStatusCode.ServiceUnavailable,
                        ErrorResponse(
                            code = "SECURITY_AUDIT_UNAVAILABLE",
                            message = "Authenticated access could not be audited",
                        ),
                    )
                    finish()
                    return@intercept
                }
            }
        } else {
            // Failed attempts are audited before the rejection is written, with the same per-mode
            // SQLException handling as the success path.
            if (audit != null) {
                try {
                    CustomerAccessDiagnostics.measure(context, CustomerAccessDiagnostics.Stage.SECURITY_AUDIT) {
                        FailedLoginAuditAction(audit, policyVersion)()
                    }
                } catch (failure: SQLException) {
                    if (!hostedMode) throw failure
                    if (failure is HostedConnectionRecoveryInProgressException) {
                        CustomerAccessDiagnostics.storageStarting(context, failure)
                        finish()
                        return@intercept
                    }
                    context.respond(
                        HttpStatusCode.ServiceUnavailable,
                        ErrorResponse(
                            code = "SECURITY_AUDIT_UNAVAILABLE",
                            message = "Authentication failure could not be audited",
                        ),
                    )
                    finish()
                    return@intercept
                }
            }
            // respondAuthenticationFailure writes the rejection, and finish() then stops the
            // pipeline.
            context.respondAuthenticationFailure()
            finish()
            return@intercept
        }
        // The single-user desktop storage routes are not served in hosted mode.
        if (!hostedMode) return@intercept
        // This check uses request.path() rather than the raw URI, and the helper normalises it, so
        // encoded or dotted variants are caught too. Example: "/api/%2E%2E/api/Conversations"
        // decodes to segments api, .., api, conversations; the ".." drops the first "api", leaving
        // api, conversations, which is blocked.
        if (!isHostedBlockedDesktopSqlitePath(context.request.path())) return@intercept
        // Authentication has already succeeded at this point, so authenticated hosted callers
        // still receive 403 for these paths.
        context.response.status(HttpStatusCode.Forbidden)
        context.respond(
            ErrorResponse(
                code = "DESKTOP_LOCAL_STORAGE_ISOLATED",
                message = "Single-user local desktop conversation and document routes are disabled in hosted mode; use tenant-scoped /api/account/tenants/{id}/conversations",
            ),
        )
        finish()
    }
}

// True when the path, after stripping query/fragment, decoding and normalising "." and ".."
// segments, addresses one of the desktop-only /api collections.
internal fun isHostedBlockedDesktopSqlitePath(rawPath: String): Boolean {
    // Encoded slashes and backslashes become "/" before decoding, so they split into segments just
    // like real separators.
    val unescaped = rawPath.substringBefore('?').substringBefore('#')
        .replace("%2f", "/", ignoreCase = true)
        .replace("%5c", "/", ignoreCase = true)
        .replace('\\', '/')
    // URLDecoder also turns "+" into a space and rejects malformed escapes; on rejection, the
    // undecoded text is used.
    val path = runCatching {
        URLDecoder.decode(unescaped, StandardCharsets.UTF_8)
    }.getOrElse { unescaped }.replace('\\', '/')
    // Example: "/API/./x/../Conversations%2F7?q=1" normalises to the segments api, conversations,
    // 7 and returns true. "/api" alone yields one segment and returns false.
    val segments = mutableListOf<String>()
    path.split('/').forEach { raw ->
        val segment = raw.trim()
        // Segments are trimmed, so a segment padded with spaces still matches; only non-empty,
        // non-dot segments are kept, lower-cased.
        when {
            segment.isEmpty() || segment == "." -> Unit
            // ".." above the root is ignored.
            segment == ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
            else -> segments.add(segment.lowercase(Locale.ROOT))
        }
    }
    // Only the first two normalised segments are compared, so any deeper path under a blocked
    // collection is blocked too.
    if (segments.size < 2 || segments[0] != "api") return false
    return segments[1] in setOf(
        "conversations",
        "attachments",
        "documents",
        "mental-thinking",
        "local-ai",
    )
}

// Routes reachable without authentication: health/readiness, auth configuration, the public
// social OAuth callback, customer sign-in/registration and assessment-respondent posts, email
// verification, and non-API GETs (the SPA shell).
private fun isPublicProbeOrSpaShell(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    // Only the query string is removed, so these exact comparisons fail for a trailing slash, such
    // as "/api/health/". The social OAuth callback is public only for GET.
    if (path == "/api/health" || path == "/api/ready" || path == "/api/auth/config" ||
        path == "/api/portal/auth/config" ||
        (call.request.local.method == HttpMethod.Get && isPublicEzraSocialOAuthCallbackPath(path))) {
        return true
    }
    // Native customer sign-in, registration and the respondent endpoints are public only as POSTs.
    if (call.request.local.method == HttpMethod.Post &&
        (isCustomerNativeAuthPath(path) || isNativeCustomerRegistrationPath(path) ||
            path in publicAssessmentRespondentPaths)
    ) return true
    // Email verification confirm and resend are public only as POSTs to these exact paths.
    if (call.request.local.method == HttpMethod.Post &&
        path in setOf("/api/portal/email-verification/confirm", "/api/portal/email-verification/resend")
    ) return true
    // Any GET outside /api passes, unless the path contains "..". The /api test uses the
    // percent-decoded path, as routing does.
    val decodedPath = runCatching { URLDecoder.decode(path, StandardCharsets.UTF_8) }.getOrElse { path }
    // Examples: GET /dashboard passes; GET /api/agents does not; POST /dashboard does not; GET
    // /a/../b does not, because the raw path contains "..". A raw path whose /api prefix is
    // percent-encoded is still treated as /api after decoding.
    return call.request.local.method == HttpMethod.Get &&
        !decodedPath.startsWith("/api") &&
        !path.contains("..")
}

// Routes the desktop must reach before a local account is signed in.
private fun isLocalAccountBootstrap(call: ApplicationCall): Boolean {
    // Consulted only on the desktop: in the local-account branch, and in the provider branch only
    // when hostedMode is false.
    val path = call.request.local.uri.substringBefore("?")
    if (isDesktopNativeAuthPath(path)) return true
    // Example: GET /api/account/auth/status passes before sign-in. Logout is not listed here, so
    // it needs a signed-in session, but attachNativeCustomerPrincipal exempts it from principal
    // resolution.
    return path in setOf("/api/account/auth/start", "/api/account/auth/status", "/api/account/auth/cancel", "/api/ui-preferences")
}

/**
 * Covers both the global store and per-tenant stores; used for the portal family and for the
 * desktop local-account exception.
 */
private fun isAgentStoreApiPath(path: String): Boolean = path == "/api/agent-store" ||
    path.startsWith("/api/agent-store/") ||
    TENANT_AGENT_STORE_API_PATH.matches(path)

private fun isCustomerSupportApiPath(path: String): Boolean =
    path == "/api/customer/support" || path.startsWith("/api/customer/support/")

// Customer-portal surface, authenticated with the customer portal issuer.
private fun isCustomerPortalApi(call: ApplicationCall): Boolean {
    // Example: /api/account, /api/portal/x and /api/tenants/t1/agent-store match, but
    // /api/accounts does not, because only the exact name or a "/"-prefixed child matches.
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/account" || path.startsWith("/api/account/") ||
        isCustomerSupportApiPath(path) ||
        path == "/api/developer-programme" || path.startsWith("/api/developer-programme/") ||
        path == "/api/portal" || path.startsWith("/api/portal/") || isAgentStoreApiPath(path)
}

// The one portal artifact route authenticated by the staff control-plane issuer.
private val SOREN_SERVICE_DELIVERABLE_UPLOAD_PATH =
    Regex("^/api/portal/artifacts/soren-service-orders/[^/]+/deliverable$")

// Approval routes treated as founder HQ runtime APIs.
private val HOSTED_APPROVAL_DECIDE_OR_EXPIRE_PATH =
    Regex("^/api/approvals/[^/]+/(decide|expire)$")
private val HOSTED_APPROVAL_GET_PATH = Regex("^/api/approvals/[^/]+$")

/**
 * Only POST matches; other methods on this path are classified as ordinary customer-portal calls.
 */
private fun isStaffSorenDeliverableUploadApi(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    return call.request.local.method == HttpMethod.Post && SOREN_SERVICE_DELIVERABLE_UPLOAD_PATH.matches(path)
}

// Staff control-plane operations, authenticated with the staff control-plane issuer.
private fun isStaffControlPlaneApi(call: ApplicationCall): Boolean {
    // These paths are excluded from both the founder HQ family and the desktop local-account
    // route.
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/hq/staff" || path.startsWith("/api/hq/staff/") ||
        path == "/api/hq/developer-programme" || path.startsWith("/api/hq/developer-programme/") ||
        path == "/api/hq/marketplace-commerce" || path.startsWith("/api/hq/marketplace-commerce/")
}

/**
 * Used together with the other HQ family checks to select the staff-fallback issuers;
 * exact-or-child matching keeps a path like /api/hq/companyx out.
 */
private fun isHqCompanyApi(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/hq/company" || path.startsWith("/api/hq/company/")
}

private fun isHqRhysApi(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/hq/rhys" || path.startsWith("/api/hq/rhys/")
}

private fun isHqJunoApi(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/hq/juno" || path.startsWith("/api/hq/juno/")
}

// HQ, ops, security and the listed approval routes, excluding staff control-plane and
// customer-portal APIs.
fun isFounderHqRuntimeApi(call: ApplicationCall): Boolean {
    // The exclusions come first, so that, for example, /api/hq/staff, which also starts with
    // /api/hq/, is not treated as founder HQ.
    if (isStaffControlPlaneApi(call) || isStaffSorenDeliverableUploadApi(call) || isCustomerPortalApi(call)) return false
    val path = call.request.local.uri.substringBefore("?")
    val method = call.request.local.method
    if (path == "/api/hq" || path.startsWith("/api/hq/") ||
        path == "/api/ops" || path.startsWith("/api/ops/") ||
        path == "/api/security" || path.startsWith("/api/security/")
    ) return true
    // Approval reads count as founder HQ only via GET; other methods on these paths use the
    // general provider.
    if (method == HttpMethod.Get &&
        (path == "/api/approvals/open" || HOSTED_APPROVAL_GET_PATH.matches(path))
    ) return true
    // Example: POST /api/approvals/a1/decide matches, but POST /api/approvals/a1/cancel and POST
    // /api/approvals/a1/decide/x do not.
    if (method == HttpMethod.Post && HOSTED_APPROVAL_DECIDE_OR_EXPIRE_PATH.matches(path)) {
        return true
    }
    return false
}

/**
 * /api/hq/orion, /api/hq/soren and /api/hq/axiom, together with their children, form one
 * staff-fallback family.
 */
private fun isHqOrionApi(call: ApplicationCall): Boolean {
    val path = call.request.local.uri.substringBefore("?")
    return path == "/api/hq/orion" || path.startsWith("/api/hq/orion/") ||
        path == "/api/hq/soren" || path.startsWith("/api/hq/soren/") ||
        path == "/api/hq/axiom" || path.startsWith("/api/hq/axiom/")
}

fun main() {
    // Hosted mode validates storage and configuration before starting; the desktop takes an
    // exclusive lock on its data directory so a second process exits (code 3).
    if (HostRuntime.hostedMode) {
        try {
            // Each refusal cause has its own exit code: 4 for storage, 6 for commercial
            // enforcement, 5 for identity and 3 for the desktop lock.
            HostRuntime.initializeDurableStorage()
        } catch (error: DurableStorageUnavailableException) {
            System.err.println("Required hosted durable storage is unavailable (${error.code}). Refusing to start.")
            exitProcess(4)
        }
        try {
            // These three steps run in order and the first exception exits, so founder HQ
            // membership is provisioned only after both configurations validate.
            HostRuntime.requireHostedCommercialEnforcementConfiguration()
            HostRuntime.requireHostedIdentityConfiguration()
            HostRuntime.provisionHostedFounderHqMembership()
        } catch (error: CommercialEnforcementConfigurationException) {
            System.err.println("Hosted commercial enforcement configuration is incomplete (${error.code}). Refusing to start.")
            exitProcess(6)
        } catch (error: HostedIdentityConfigurationException) {
            System.err.println("Hosted identity configuration is incomplete (${error.code}). Refusing to start.")
            error.safeDetail?.let { System.err.println("Hosted security-audit reconciliation detail: $it") }
            exitProcess(5)
        }
    } else {
        if (!DataDirExclusiveLock.acquire(File(HostRuntime.dataDir))) {
            System.err.println(
                "Host data directory is already owned by another process: ${HostRuntime.dataDir}. Refusing to start.",
            )
            exitProcess(3)
        }
        // The hook releases the lock when the JVM shuts down normally.
        Runtime.getRuntime().addShutdownHook(
            Thread { DataDirExclusiveLock.release() },
        )
        // startExecutiveRuntime reports its own failures and returns null, so they never stop the
        // server from starting.
        startExecutiveRuntime()
    }

    // Defaults to 8090 when HOST_PORT is unset.
    val port = System.getenv("HOST_PORT")?.toInt() ?: 8090
    // Phone pairing runs on a second listener unless HOST_PAIR_DISABLED=1.
    if (System.getenv("HOST_PAIR_DISABLED") != "1") {
        // Example: HOST_PAIR_PORT=70000 fails the 1..65535 range and is ignored, so the persisted
        // port, or else a fresh free port, is used.
        val dataDirectory = File(HostRuntime.dataDir)
        // A valid HOST_PAIR_PORT wins, then the persisted port, then a fresh free port.
        val preferredPairingPort = System.getenv("HOST_PAIR_PORT")?.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: PairingPortStore.load(dataDirectory)
            ?: freeTcpPort()
        // One retry on a different free port if the preferred port cannot be bound.
        val boundPairingPort = startPairingListener(preferredPairingPort)
            ?: freeTcpPort().takeIf { it != preferredPairingPort }?.let(::startPairingListener)
        // Example: if the preferred port 50123 is taken, one fresh port is tried; if that also
        // fails, or happens to be 50123, boundPairingPort is null and the run continues without
        // pairing.
        if (boundPairingPort != null) {
            // The port actually bound is saved, so the next start tries it first.
            PairingPortStore.persist(dataDirectory, boundPairingPort)
        } else {
            System.err.println("Halden phone pairing listener could not start; phone pairing is unavailable this run.")
        }
    }
    // The main server listens on loopback unless HOST_BIND names another address; a blank value
    // counts as unset.
    val bindHost = System.getenv("HOST_BIND")?.takeIf { it.isNotBlank() } ?: "127.0.0.1"
    // The maxOf calls keep the engine's own thread-group sizes when larger, and otherwise raise
    // them to at least 2, 4 and 16.
    val server = embeddedServer(
        Netty,
        configure = {
            connector {
                this.port = port
                host = bindHost
            }
            connectionGroupSize = maxOf(2, connectionGroupSize)
            workerGroupSize = maxOf(4, workerGroupSize)
            callGroupSize = maxOf(16, callGroupSize)
        },
        module = Application::module,
    )
    // wait = true blocks main until the server stops.
    server.start(wait = true)
}

/**
 * Registers (or reconciles) the canonical executives, brings them to coordination-ready and runs
 * the startup gates, as the executive certification does. It runs on every desktop start: the
 * vault contracts and registrations are only written when missing or older. Gates that still
 * refuse are printed; HQ coordination stays closed until they pass on a later start.
 */
internal fun startExecutiveRuntime(): CoordinationGateResult? = runCatching {
    // Bootstrap must precede ensureCoordinationReady. An exception from either step or from the
    // gates is caught by runCatching, printed, and turned into a null result.
    HostRuntime.executiveRuntimeBootstrapper.bootstrap()
    HostRuntime.executiveRuntimeBootstrapper.ensureCoordinationReady()
    // The company snapshot is the newest Live Observe snapshot of the authorised Colter tenant.
    val snapshot = HostRuntime.liveObserveService.let { it.latestSnapshot(it.authorisedColterTenantId) }
    // Example: a snapshot expiring five minutes from now counts as fresh; with no snapshot, the id
    // is null and freshness is false.
    HostRuntime.companyCoordinationService.runStartupGates(
        discoveredManifests = discoveredManifests(CanonicalExecutiveRuntimeRegistry, "desktop-runtime"),
        currentCompanySnapshotId = snapshot?.snapshotId,
        currentCompanySnapshotFresh = snapshot != null && snapshot.expiresAt > Clock.System.now(),
    )
}.onSuccess { gates ->
    gates.blockers.forEach { System.err.println("Executive startup $it") }
}.onFailure { error ->
    System.err.println("Executive runtime could not start: ${error.message}")
}.getOrNull()

/**
 * Binds an ephemeral port, reads its number and closes the socket, so the listener must bind that
 * number afresh.
 */
private fun freeTcpPort(): Int = ServerSocket(0).use { it.localPort }

// Starts the pairing listener on [requestedPort]; returns the port, or null if it could not start.
private fun startPairingListener(requestedPort: Int): Int? = runCatching {
    // Unlike the main server, the pairing listener defaults to all interfaces, so other devices on
    // the network can reach it.
    val pairBind = System.getenv("HOST_PAIR_BIND") ?: "0.0.0.0"
    // start(wait = false) returns once the server has started; a bind failure throws, and
    // runCatching turns it into null.
    embeddedServer(Netty, port = requestedPort, host = pairBind) {
        pairingModule(HostRuntime.remoteRuntime, HostRuntime.pairingTokenIssuer)
    }.start(wait = false)
    // Set only after a successful start, because the pairing routes on both servers read it on
    // every request.
    PairingServerState.port = requestedPort
    requestedPort
}.getOrNull()

// The name a phone shows for this desktop while pairing: the local host name without ".local".
fun pairingDisplayName(): String {
    // Example: "studio.local" gives "studio"; a failed lookup or a blank name gives the fixed
    // default name.
    val hostname = runCatching { InetAddress.getLocalHost().hostName }.getOrNull().orEmpty()
    return hostname.takeIf { it.isNotBlank() }?.removeSuffix(".local") ?: "Halden Desktop"
}

/**
 * Without a portal auth configuration, nativeRegistrationEnabled is false and native registration
 * stays off in the account routes.
 */
private fun Routing.registerPortalAccountRoutes(
    coordinator: AccountAuthCoordinator,
    portalAuthConfig: CustomerPortalAuthConfig? = coordinator.resolvePortalAuthConfig(
        HostRuntime.customerPortalAuthConfig,
        HostRuntime.hostedMode,
        CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
    ),
) {
    ezraSocialPlatformRoutes(
        { HostRuntime.ezraAriaGrowthPortalService.socialPlatformService },
    )
    agentStoreRoutes(coordinator)

    accountAuthRoutes(
        coordinator,
        HostRuntime.assessmentPortalArtifactService,
        HostRuntime.sorenServiceDeliverableArtifactService,
        HostRuntime.assessmentReportRendererGateway,
        HostRuntime.generatedAssessmentReportArtifactService,
        nativeRegistrationEnabled = portalAuthConfig?.nativeRegistrationEnabled == true,
    )

    qualityAssuranceReportingRoutes(coordinator)
}

/**
 * Reads HostRuntime plus optional test collaborators from the application attributes. The hosted
 * customer-portal-only branch returns early and ignores every test seam, and the full branch ends
 * by registering webUiRoutes outside the routing block.
 */
fun Application.module() {
    if (HostRuntime.hostedMode) {
        // Checked before any plugin is installed.
        HostRuntime.requireHostedCommercialEnforcementConfiguration()
    }
    install(CallId)
    // pairingModule uses the same JSON settings: defaults are written, unknown incoming fields are
    // ignored, and polymorphic types are tagged with a "kind" field.
    install(ContentNegotiation) {
        json(
            Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                classDiscriminator = "kind"
            },
        )
    }
    // StatusPages picks the handler closest to the thrown type, so the Throwable handler covers
    // only exceptions without a more specific handler, and its body never includes the cause.
    install(StatusPages) {
        exception<HostedConnectionRecoveryInProgressException> { call, cause ->
            CustomerAccessDiagnostics.storageStarting(call, cause)
        }
        // The exception carries its own HTTP status, code and customer message.
        exception<PersonalExecutionDeniedException> { call, cause ->
            call.response.status(HttpStatusCode.fromValue(cause.status))
            call.respond(ErrorResponse(cause.code, cause.customerMessage))
        }
        exception<Throwable> { call, _ ->
            call.respond(HttpStatusCode.InternalServerError, ErrorResponse("internal_error", "internal server error"))
        }
    }
    install(WebSockets)
    val hostedMode = HostRuntime.hostedMode
    // A customer-portal-only hosted runtime mounts just the portal, HQ and governance routes.
    if (hostedMode &&
        HostRuntime.entitlementGate is CustomerPortalOnlyRuntimeEntitlementGate
    ) {
        // Resolved once and shared by the auth configuration routes and the account routes, so
        // both see the same native registration setting.
        val portalAuthConfig = HostRuntime.accountAuthCoordinator.resolvePortalAuthConfig(
            HostRuntime.customerPortalAuthConfig,
            hostedMode = true,
            dedicatedEnvConfigured = CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
        )
        routing {
            healthRoutes()
            // Guards this reduced surface in hosted fail-closed mode, using the general identity
            // provider setting as the founder HQ issuer.
            hostedPortalAuthRoutes(
                founderConfig = HostRuntime.founderHqAuthConfig,
                customerConfig = portalAuthConfig,
                customerPortalIdp = HostRuntime.customerPortalIdentityProvider,
                staffControlPlaneIdp = HostRuntime.staffControlPlaneIdentityProvider,
                audit = HostRuntime.securityAuditService,
                policyVersion = HostRuntime.securityPolicyVersion,
                founderHqIdp = HostRuntime.authIdentityProvider,
            )
            registerPortalAccountRoutes(HostRuntime.accountAuthCoordinator, portalAuthConfig)
            hqRoutes(
                HostRuntime.hqReadService, HostRuntime.hqAccessAuthorizer, HostRuntime.cpBillingClient,
            )
            hqFounderSnapshotRoutes(
                HostRuntime.founderSnapshotService, HostRuntime.hqAccessAuthorizer,
            )
            hqLiveObserveRoutes(
                HostRuntime.liveObserveService, HostRuntime.hqAccessAuthorizer,
            )
            hqNettstayShadowRoutes(
                HostRuntime.nettstayShadowService, HostRuntime.hqAccessAuthorizer,
            )
            hqRhysRoutes(
                { HostRuntime.rhysRevenueExecutiveService }, HostRuntime.hqAccessAuthorizer,
            )
            hqJunoRoutes(
                { HostRuntime.junoRelationshipExecutiveService }, HostRuntime.hqAccessAuthorizer,
            )
            hqOrionRoutes(
                { HostRuntime.orionIntelligenceExecutiveService }, HostRuntime.hqAccessAuthorizer,
            )
            companyOperatingRoutes(
                { HostRuntime.companyOperatingSystemService },
                HostRuntime.hqAccessAuthorizer,
            )
            hqCommandRoutes(
                HostRuntime.colterOperatingService, HostRuntime.hqAccessAuthorizer,
            )
            opsRoutes(
                HostRuntime.operationalHealthService,
                HostRuntime.opsNotificationService,
                HostRuntime.opsSupportService,
                HostRuntime.opsIncidentService,
                HostRuntime.operationsQueryService,
                HostRuntime.securityAuditService,
                HostRuntime.hqAccessAuthorizer,
            )
            hostedApprovalGovernanceRoutes(
                HostRuntime.approvalService, HostRuntime.hqAccessAuthorizer,
            )
            securityGovernanceRoutes(
                HostRuntime.killSwitchRegistry,
                HostRuntime.securityAuditService,
                HostRuntime.securityPolicyVersion,
                accessAuthorizer = HostRuntime.hqAccessAuthorizer,
            )
            securityActionRoutes(
                HostRuntime.deterministicPolicyEngine,
                HostRuntime.multiAgentGuard,
                HostRuntime.securityAuditService,
                HostRuntime.productionTenantResolver,
                workItemExecutor = HostRuntime.workItemExecutorService,
            )
            hostedWebRoutes(
                hostedMode = true,
            )
        }
        return
    }
    // Test seams: injected collaborators replace the HostRuntime ones when present.
    val testService = attributes.getOrNull(
        AttributeKey<ConversationService>(TEST_CONVERSATION_SERVICE),
    )
    val testBroadcaster = attributes.getOrNull(
        AttributeKey<RealtimeBroadcaster>(TEST_BROADCASTER),
    )
    val testAgentRuntime = attributes.getOrNull(
        AttributeKey<AgentResponseRuntime>(TEST_AGENT_RUNTIME),
    )
    val testAttachmentService = attributes.getOrNull(
        AttributeKey<AttachmentService>(TEST_ATTACHMENT_SERVICE),
    )
    // Each collaborator falls back to HostRuntime on its own, so a test may replace any subset.
    val conversationService = testService ?: HostRuntime.conversationService
    val broadcaster = testBroadcaster ?: HostRuntime.broadcaster
    // Example: a test that injects only a conversation service gets a fresh runtime over test or
    // runtime repositories, with a quiet model adapter; with no test service, the shared runtime
    // is used.
    val agentRuntime = testAgentRuntime ?: if (testService != null) {
        AgentResponseRuntime(
            attributes.getOrNull(AttributeKey<ConversationRepository>(TEST_CONVERSATION_REPOSITORY))
                ?: HostRuntime.conversationRepository,
            attributes.getOrNull(AttributeKey<AgentRunRepository>(TEST_AGENT_RUN_REPOSITORY))
                ?: HostRuntime.agentRunRepository,
            broadcaster,
            QuietTestModelAdapter,
        )
    } else HostRuntime.agentResponseRuntime
    val attachmentService = testAttachmentService ?: HostRuntime.attachmentService
    // Quick chat exists only on the desktop outside tests.
    val quickChatRuntime = if (!hostedMode && testService == null) {
        // Quick chat is null in hosted mode and whenever a test conversation service is injected.
        HostRuntime.quickChatResponseRuntime
    } else {
        null
    }
    // Shutdown order: quick chat first, with runBlocking waiting for its suspend shutdown, then
    // the agent runtime is shut down and joined.
    environment.monitor.subscribe(ApplicationStopping) {
        runBlocking { quickChatRuntime?.shutdown() }
        agentRuntime.shutdownAndJoin()
    }
    // A test remote runtime also reaches remoteRoutes and shellStateRoutes, and the pairing
    // payload route below.
    val remoteRuntime = attributes.getOrNull(AttributeKey<RemoteRuntime>(TEST_REMOTE_RUNTIME)) ?: HostRuntime.remoteRuntime
    val authIdp = HostRuntime.authIdentityProvider
    val accountAuthCoordinator = attributes.getOrNull(AttributeKey<AccountAuthCoordinator>(TEST_ACCOUNT_AUTH_COORDINATOR))
        ?: HostRuntime.accountAuthCoordinator
    val portalAuthConfig = accountAuthCoordinator.resolvePortalAuthConfig(
        HostRuntime.customerPortalAuthConfig,
        hostedMode = hostedMode,
        dedicatedEnvConfigured = CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
    )
    // These seams are read in every mode, but each use below is gated on hostedMode being false.
    val testAuthBypass = attributes.getOrNull(AttributeKey<Boolean>(TEST_AUTH_BYPASS)) == true
    val testSecurityPrincipal = attributes.getOrNull(
        AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL),
    )
    // The desktop requires a signed-in application account unless a test seam supplies identity.
    val applicationAccountRequired = !hostedMode && !testAuthBypass && testSecurityPrincipal == null
    routing {
        // Copy the test seams onto the routing attributes, where protectRoutes reads them.
        if (!hostedMode) {
            if (testAuthBypass) {
                attributes.put(AttributeKey<Boolean>(TEST_AUTH_BYPASS), true)
            }
            testSecurityPrincipal?.let {
                attributes.put(AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL), it)
            }
        }
        healthRoutes()
        founderHqAuthRoutes(HostRuntime.founderHqAuthConfig)
        customerPortalAuthRoutes(portalAuthConfig)
        registerPortalAccountRoutes(accountAuthCoordinator, portalAuthConfig)
        // The realtime routes receive the coordinator only when an application account is
        // required; with a test seam, they receive null.
        realtimeRoutes(broadcaster, if (applicationAccountRequired) accountAuthCoordinator else null)
        if (applicationAccountRequired) {
            // Called only when no test seam supplies identity, after the public auth and portal
            // account routes and before every route registered below it.
            requireApplicationAccount(accountAuthCoordinator)
        }
        // Resolver choice: an injected test resolver first. Next, on the desktop with the
        // runtime's own coordinator (compared by identity), the runtime's resolver. Otherwise a
        // new resolver is bound to this coordinator's session generation, so an injected
        // coordinator never shares the runtime's resolver.
        val nativePrincipals = attributes.getOrNull(
            AttributeKey<NativeCustomerPrincipalResolver>(TEST_NATIVE_CUSTOMER_PRINCIPAL_RESOLVER),
        ) ?: if (!hostedMode && accountAuthCoordinator === HostRuntime.accountAuthCoordinator) {
            HostRuntime.nativeCustomerPrincipalResolver
        } else {
            null
        } ?: accountAuthCoordinator.let {
            NativeCustomerPrincipalResolver(
                CustomerExecutiveChatAuthority(it),
                it::currentApplicationSessionGeneration,
                HostRuntime.securityAuditService,
                HostRuntime.securityPolicyVersion,
            )
        }
        // The explicit nativePrincipals replaces protectRoutes' default resolver.
        protectRoutes(
            idp = authIdp,
            customerPortalIdp = HostRuntime.customerPortalIdentityProvider,
            staffControlPlaneIdp = HostRuntime.staffControlPlaneIdentityProvider,
            audit = HostRuntime.securityAuditService,
            policyVersion = HostRuntime.securityPolicyVersion,
            hostedMode = hostedMode,
            localAccount = accountAuthCoordinator,
            nativePrincipals = nativePrincipals,
        )
        if (!hostedMode) {
            uiPreferencesRoutes(HostRuntime.uiPreferencesRepository)
            // this@module reads the application attributes, where tests place seams, rather than
            // the routing attributes.
            val testDevelopmentFinancial = this@module.attributes.getOrNull(
                AttributeKey<CalderDevelopmentNativeBridge>(TEST_DEVELOPMENT_FINANCIAL),
            )
            // The trailing lambda yields the bridge when conversationRoutes asks for it. The
            // executive chat and conversation creation arguments are null when a test service is
            // injected.
            conversationRoutes(
                conversationService,
                agentRuntime,
                attachmentService,
                quickChatRuntime,
                if (testService == null) HostRuntime.executiveChatService else null,
                if (testService == null) HostRuntime.desktopConversationCreation else null,
            ) { testDevelopmentFinancial ?: if (testService == null) HostRuntime.calderDevelopmentNativeBridge else null }
            attachmentRoutes(attachmentService)
        }
        // Document and first-run local AI routes need both the desktop and the real runtime
        // services.
        if (!hostedMode && testService == null) {
            chatDocumentRoutes(HostRuntime.chatDocumentService)
            localAiFirstRunRoutes(HostRuntime.localAiFirstRunService)
        }
        providerRoutes(HostRuntime.modelRegistry, HostRuntime.providerRepository, HostRuntime.credentialStore, broadcaster, HostRuntime.ssrfGuard)
        modelRoutes(HostRuntime.modelRegistry, HostRuntime.modelAssignmentRepository, HostRuntime.testHistoryRepository, broadcaster)
        agentRoutes(HostRuntime.agentService)
        skillRoutes(HostRuntime.skillService, HostRuntime.improvementService, HostRuntime.importExportService)
        orchestrationRoutes(HostRuntime.orchestrationService)
        // Instruction execution is desktop-only; the condition reads HostRuntime directly rather
        // than the local hostedMode.
        if (!HostRuntime.hostedMode) instructionExecutionRoutes(HostRuntime.instructionExecutionService)
        gitSessionRoutes(HostRuntime.repositoryRegistryService, HostRuntime.sessionService, HostRuntime.worktreeService, HostRuntime.scopeClaimService, HostRuntime.toolRuntime, HostRuntime.approvalService, HostRuntime.commitCheckpointService, HostRuntime.conflictResolutionService, HostRuntime.staleSessionDetector, HostRuntime.toolSecurityRegistry, HostRuntime.securityAuditService)
        mentalThinkingAndContextRoutes(HostRuntime.mentalThinkingService, HostRuntime.contextAssemblyService, HostRuntime.compactionService, HostRuntime.permissionService)
        securityActionRoutes(
            HostRuntime.deterministicPolicyEngine,
            HostRuntime.multiAgentGuard,
            HostRuntime.securityAuditService,
            HostRuntime.productionTenantResolver,
            workItemExecutor = HostRuntime.workItemExecutorService,
        )
        securityGovernanceRoutes(
            HostRuntime.killSwitchRegistry,
            HostRuntime.securityAuditService,
            HostRuntime.securityPolicyVersion,
        )
        // The LAN address is also looked up on every request, so the payload reflects the current
        // network.
        remoteRoutes(remoteRuntime)
        // The pairing port is read per request so the QR payload reflects the listener actually bound.
        pairingPayloadRoute(
            remoteRuntime,
            HostRuntime.pairingTokenIssuer,
            ::pairingDisplayName,
            { PairingServerState.port },
            { LanAddress.firstIPv4() },
        )
        diagnosticsRoutes()
        shellStateRoutes(HostRuntime.approvalService, agentRuntime, remoteRuntime, quickChatRuntime)
        searchRoutes()
        storageRoutes()
        moduleRoutes(HostRuntime.moduleService)
        // On the desktop, a known tenant's entitlements are reconciled via the callback.
        commercialRoutes(
            HostRuntime.commercialCatalogueService,
            HostRuntime.customerModuleProjectionService,
        ) { tenantId ->
            if (!hostedMode && HostRuntime.moduleRepository.tenantById(tenantId) != null) {
                // Reconciliation runs only on the desktop and only for a tenant the module
                // repository knows; other calls do nothing.
                HostRuntime.accountEntitlementBridge.reconcile(tenantId)
            }
        }
        connectionRoutes(HostRuntime.connectionService, HostRuntime.controlPlaneClient, HostRuntime.providerAuthService)
        capabilityRoutes(HostRuntime.capabilityExecutionService)
        hqRoutes(HostRuntime.hqReadService, HostRuntime.hqAccessAuthorizer, HostRuntime.cpBillingClient)
        hqFounderSnapshotRoutes(HostRuntime.founderSnapshotService, HostRuntime.hqAccessAuthorizer)
        hqLiveObserveRoutes(HostRuntime.liveObserveService, HostRuntime.hqAccessAuthorizer)
        hqNettstayShadowRoutes(HostRuntime.nettstayShadowService, HostRuntime.hqAccessAuthorizer)
        hqRhysRoutes({ HostRuntime.rhysRevenueExecutiveService }, HostRuntime.hqAccessAuthorizer)
        hqJunoRoutes({ HostRuntime.junoRelationshipExecutiveService }, HostRuntime.hqAccessAuthorizer)
        hqOrionRoutes({ HostRuntime.orionIntelligenceExecutiveService }, HostRuntime.hqAccessAuthorizer)
        companyOperatingRoutes({ HostRuntime.companyOperatingSystemService }, HostRuntime.hqAccessAuthorizer)
        hqCommandRoutes(HostRuntime.colterOperatingService, HostRuntime.hqAccessAuthorizer)
        opsRoutes(
            HostRuntime.operationalHealthService,
            HostRuntime.opsNotificationService,
            HostRuntime.opsSupportService,
            HostRuntime.opsIncidentService,
            HostRuntime.operationsQueryService,
            HostRuntime.securityAuditService,
            HostRuntime.hqAccessAuthorizer,
        )
        hostedWebRoutes(
            hostedMode = hostedMode,
        )
    }
    // Registered as an Application extension after the routing block, so it is added once every
    // routing route above is in place.
    webUiRoutes()
}

// The pairing listener: trusted-device gate, the pairing routes, health and the remote
// handshake/LAN operation routes only.
fun Application.pairingModule(remoteRuntime: RemoteRuntime, tokens: PairingTokenIssuer) {
    install(ContentNegotiation) {
        json(
            Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                classDiscriminator = "kind"
            },
        )
    }
    // Only the catch-all handler is installed, so every unhandled exception on this listener
    // becomes a generic 500.
    install(StatusPages) {
        exception<Throwable> { call, _ ->
            call.respond(HttpStatusCode.InternalServerError, ErrorResponse("internal_error", "internal server error"))
        }
    }
    install(WebSockets)
    // The gate is installed on this listener's own application, so the main server's requests
    // never pass through it.
    installTrustedDeviceGate(remoteRuntime)
    routing {
        pairingDeviceRoute(remoteRuntime, tokens)
        pairingManualCodeRoute(
            remoteRuntime,
            tokens,
            ::pairingDisplayName,
            { PairingServerState.port },
            { LanAddress.firstIPv4() },
        )
        // The pairing listener serves the health routes too.
        healthRoutes()
        remoteHandshakeRoutes(remoteRuntime)
        remoteLanOperationRoutes(remoteRuntime)
    }
}
