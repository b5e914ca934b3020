/*
 * Registers the host's account HTTP routes under /api/account and /api/portal, then hands the
 * routing to the caller-supplied artifact routes. Each handler delegates to AccountAuthCoordinator
 * and unpacks its AccountAuthControlPlaneResult: a Success value is answered as JSON, and a
 * Failure goes through respondControlPlaneFailure. Profile and workspace choose between two paths.
 * When the call carries a hosted account bearer, the control plane's reply is relayed verbatim.
 * Otherwise the coordinator's local session answers. Posts that need a body go through jsonBody,
 * which answers 400 itself on a bad body, so handlers only return on null.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The public customer registration post; it is served only where native registration is enabled. */
fun isNativeCustomerRegistrationPath(path: String): Boolean = path == "/api/portal/register"

/**
 * The account routes: the desktop's own sign-in (browser confirmation or email and password),
 * status and sign-out; the account profile and workspace; the public customer account posts,
 * relayed to the control plane; the hosted portal session link; the executive workspace routes;
 * and then [artifactRoutes].
 */
fun Routing.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    nativeRegistrationEnabled: Boolean,
    artifactRoutes: Routing.() -> Unit,
) {
    route("/api/account") {
        route("/auth") {
            get("/status") { call.respondStatus(coordinator.status()) }
            post("/start") {
                // In hosted mode the desktop's own browser sign-in is refused with 404 before the
                // coordinator is asked, so no sign-in attempt begins.
                if (coordinator.hostedMode()) return@post call.respondLocalAccountUnavailable()
                when (val started = coordinator.startSignIn()) {
                    is AccountAuthControlPlaneResult.Success -> call.respondStatus(started.value)
                    is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(started)
                }
            }
            // Cancel and sign-out return a status directly from the coordinator, so these routes
            // have no failure branch.
            post("/cancel") { call.respondStatus(coordinator.cancelSignIn()) }
            post("/logout") { call.respondStatus(coordinator.signOut()) }
            post("/native/sign-in") {
                if (coordinator.hostedMode()) return@post call.respondLocalAccountUnavailable()
                // jsonBody has already answered 400 when the body is not a JSON object, so the
                // handler only stops here.
                val body = call.jsonBody() ?: return@post
                // A missing or non-string field becomes an empty string and is left to the
                // coordinator to reject; for example {"email": 5} passes "".
                val email = body.text("email").orEmpty()
                val password = body.text("password").orEmpty()
                when (val result = coordinator.signInWithPassword(email, password)) {
                    is AccountAuthControlPlaneResult.Success -> call.respondStatus(result.value)
                    is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
                }
            }
        }
        get("/profile") {
            if (call.usesHostedAccountBearer(coordinator)) {
                // On a null caller the handler returns without sending any further response here.
                val caller = call.resolveHostedAccountCaller() ?: return@get
                call.relay(
                    coordinator.forwardHostedAccountRequest(
                        AssessmentPortalProxyMethod.GET, "/account/profile", caller.principal, caller.callerAuthorization,
                        correlationId = caller.correlationId,
                    ),
                )
            } else {
                when (val profile = coordinator.profile()) {
                    is AccountAuthControlPlaneResult.Success -> call.respond(profile.value)
                    is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(profile)
                }
            }
        }
        get("/workspace") {
            if (call.usesHostedAccountBearer(coordinator)) {
                val caller = call.resolveHostedAccountCaller() ?: return@get
                call.relay(
                    coordinator.forwardHostedAccountRequest(
                        AssessmentPortalProxyMethod.GET, "/account/workspace", caller.principal, caller.callerAuthorization,
                        correlationId = caller.correlationId,
                    ),
                )
            } else {
                when (val workspace = coordinator.workspace()) {
                    is AccountAuthControlPlaneResult.Success -> call.respond(workspace.value)
                    is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(workspace)
                }
            }
        }
        // The executive workspace routes share the /api/account prefix and are registered after
        // profile and workspace.
        executiveWorkspaceAccountRoutes(coordinator)
    }
    route("/api/portal") {
        post("/auth/sign-in") { call.relayPublic(coordinator, "/portal/auth/sign-in") }
        post("/auth/password-reset") { call.relayPublic(coordinator, "/portal/auth/password-reset") }
        post("/auth/password-reset/confirm") { call.relayPublic(coordinator, "/portal/auth/password-reset/confirm") }
        post("/email-verification/confirm") { call.relayPublic(coordinator, "/portal/email-verification/confirm") }
        post("/email-verification/resend") { call.relayPublic(coordinator, "/portal/email-verification/resend") }
        // Without the flag no /register handler is installed under /api/portal at all.
        if (nativeRegistrationEnabled) {
            // The public path differs from the control-plane path (/portal/registrations), unlike
            // the other relayed posts, whose paths mirror it.
            post("/register") { call.relayPublic(coordinator, "/portal/registrations") }
        }
        // Links the caller's hosted browser session to its control-plane account session.
        post("/session") {
            val caller = call.resolveHostedAccountCaller() ?: return@post
            // The tenantId query value is trimmed, and a missing or blank one becomes
            // "__platform__"; for example ?tenantId=%20acme%20 gives "acme". The chosen value is
            // echoed back as organisationContext.
            val context = call.request.queryParameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() } ?: "__platform__"
            when (val result = coordinator.establishHostedPortalSession(caller, context)) {
                is AccountAuthControlPlaneResult.Success ->
                    call.respond(buildJsonObject { put("accountId", result.value); put("organisationContext", context) })
                is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
            }
        }
    }
    // Artifact routes are added at the routing root after every account route, not under
    // /api/account.
    artifactRoutes()
}

private suspend fun ApplicationCall.respondStatus(status: AccountAuthStatus) = respond<AccountAuthStatus>(status)

private suspend fun ApplicationCall.respondLocalAccountUnavailable() =
    respond(HttpStatusCode.NotFound, ErrorResponse("LOCAL_ACCOUNT_UNAVAILABLE", "Host account sign-in is not available in hosted mode"))

/**
 * A failed receive, a parse error and a non-object body such as [1] all collapse to null. In each
 * case a 400 is sent and null is returned, so callers must stop without responding again.
 */
private suspend fun ApplicationCall.jsonBody(): JsonObject? =
    runCatching { AccountAuthCoordinator.json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()
        ?: run {
            respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "A JSON object body is required"))
            null
        }

/**
 * Only JSON string primitives count. Numbers, booleans, JSON null and nested objects all yield
 * null.
 */
private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * The parsed body is re-serialized with toString, so the control plane receives compact JSON
 * rather than the caller's original bytes.
 */
private suspend fun ApplicationCall.relayPublic(coordinator: AccountAuthCoordinator, controlPlanePath: String) {
    val body = jsonBody() ?: return
    relay(coordinator.forwardPublicPortalRequest(controlPlanePath, body.toString()))
}

// The control plane's own status and JSON body go back to the caller unchanged.
private suspend fun ApplicationCall.relay(result: AccountAuthControlPlaneResult<HttpResponseResult>) = when (result) {
    is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(result)
    is AccountAuthControlPlaneResult.Success ->
        respondText(result.value.body, ContentType.Application.Json, HttpStatusCode.fromValue(result.value.status))
}
