/*
 * Adds extension functions on AccountAuthCoordinator that first call
 * authorizeExecutivePortalAccess with the fixed portal "calder" and only then call
 * HostRuntime.calderPortalService, wrapping the outcome in AccountAuthControlPlaneResult. An
 * authorization Failure is returned unchanged, so the service is not reached for a refused caller.
 * Consult and both Xero OAuth steps turn any thrown exception into a 400 Failure with a
 * step-specific code and the exception message. A private ApplicationCall handler checks the route
 * and identity headers, then forwards to handleSorenPortalRequest and sends its status and body
 * back as JSON.
 */
package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderConsultationResponseDto
import app.host.commercial.CalderKnowledgeService
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderXeroConnectionStateDto
import app.host.commercial.CalderXeroOAuthCallbackRequestDto
import app.host.commercial.CalderXeroOAuthStartRequestDto
import app.host.commercial.CalderXeroOAuthStartResponseDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText

// Calder executive portal entry points: knowledge catalog, consultation,
// Xero connection state and the Xero OAuth start and callback steps. Each one first checks
// executive portal access.
suspend fun AccountAuthCoordinator.getCalderKnowledgeCatalog(
    tenantId: String,
    forceRefresh: Boolean = false,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderKnowledgeService.CalderKnowledgeCatalogDto> = run {
    // The portal name is fixed, so access is always checked against the calder portal for whatever
    // tenant is given.
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    // The catalog read is not wrapped in runCatching, so an exception from getKnowledgeCatalog
    // propagates to the caller instead of becoming a Failure.
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.getKnowledgeCatalog(forceRefresh)
        )
    }
}

suspend fun AccountAuthCoordinator.consultCalder(
    tenantId: String,
    question: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderConsultationResponseDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // Any throwable from consultCalder becomes a 400 CALDER_CONSULT_ERROR; a null
            // exception message falls back to the fixed text.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.consultCalder(
                    tenantId = tenantId,
                    question = question
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                status = 400,
                code = "CALDER_CONSULT_ERROR",
                message = throwable.message ?: "Failed to execute CALDER consultation"
            )
        }
    }
}

suspend fun AccountAuthCoordinator.getCalderXeroStatus(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    // As with the catalog, exceptions from getXeroConnectionState are not converted here.
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.getXeroConnectionState(tenantId)
        )
    }
}

suspend fun AccountAuthCoordinator.startCalderXeroOAuth(
    tenantId: String,
    request: CalderXeroOAuthStartRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderXeroOAuthStartResponseDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // accountId is taken from the successful authorization value, not from the request, so
            // the OAuth start is tied to the account that passed the access check.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.startXeroOAuth(
                    tenantId = tenantId,
                    accountId = auth.value.accountId,
                    request = request
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                status = 400,
                code = "CALDER_XERO_OAUTH_START_ERROR",
                message = throwable.message ?: "Failed to start Xero OAuth flow"
            )
        }
    }
}

suspend fun AccountAuthCoordinator.completeCalderXeroOAuthCallback(
    tenantId: String,
    request: CalderXeroOAuthCallbackRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // The callback is tied to the same authorized accountId; a failed completion returns
            // 400 CALDER_XERO_OAUTH_CALLBACK_ERROR instead of throwing.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.completeXeroOAuthCallback(
                    tenantId = tenantId,
                    accountId = auth.value.accountId,
                    request = request
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                status = 400,
                code = "CALDER_XERO_OAUTH_CALLBACK_ERROR",
                message = throwable.message ?: "Failed to complete Xero OAuth callback"
            )
        }
    }
}

// Soren/Axiom portal entry point: rejects caller-supplied tenant and actor identity,
// resolves the hosted caller, reads the request body and sends the control-plane result back.
private suspend fun ApplicationCall.handleSorenOrAxiomPortal(coordinator: AccountAuthCoordinator, execId: String, method: String) {
  // Tenant comes only from the trimmed path parameter; missing or blank gives 400 before any
  // header is examined.
  val tenantId = parameters["id"]?.trim()
  if (tenantId.isNullOrBlank()) {
    respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
    return
  }
  // Tenant headers are tolerated only when they equal the path tenant after trimming; blank
  // headers are skipped. For example, path tenant acme with X-Tenant-Id: acme passes, while
  // X-Tenant-Id: other is refused.
  val platformHeaderTenant = listOf(
    request.headers["X-Colter-Tenant"],
    request.headers["X-Colter-Tenant-Id"],
    request.headers["X-Tenant-Id"],
  ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
  if (platformHeaderTenant != null) {
    respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
    return
  }
  // Unlike tenant headers, any non-blank actor header or actorId query parameter is refused, even
  // one naming the real caller.
  val spoofedActor = listOf(
    request.headers["X-Colter-Actor"],
    request.headers["X-Colter-Actor-Id"],
    request.headers["X-Actor-Id"],
    request.headers["X-Principal-Id"],
    request.headers["X-Forwarded-User"],
    request.queryParameters["actorId"],
  ).firstOrNull { !it.isNullOrBlank() }
  if (spoofedActor != null) {
    respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
    return
  }
  // With hosted bearer auth, a null result from resolveHostedAccountCaller ends the handler with
  // no response sent here; without it, hostedCaller stays null and only the Authorization header
  // is forwarded.
  val hostedCaller = if (usesHostedAccountBearer(coordinator)) resolveHostedAccountCaller() ?: return else null
  // Tail segments are rejoined with slashes, so segments reports and q1 become reports/q1; no tail
  // gives an empty sub path.
  val subPath = parameters.getAll("tail")?.joinToString("/") ?: ""
  // An unreadable body is treated as absent.
  val bodyText = if (method == "POST") {
    // Only POST reads the body; other methods pass a null body.
    try {
      receiveText()
    } catch (_: Throwable) { null }
  } else { null }
  val mode = request.queryParameters["mode"]
  // True only for a header value of true in any letter case; absent or other values give false.
  val founder = request.headers["X-Colter-Founder"]?.equals("true", ignoreCase = true) == true
  val authorization = request.headers[HttpHeaders.Authorization]?.trim()
  // A Success value is a pair of HTTP status number and JSON text; the number goes through
  // HttpStatusCode.fromValue and the text is sent unchanged as application/json.
  when (val result = coordinator.handleSorenPortalRequest(tenantId, method, subPath, mode, bodyText, founder, hostedCaller, authorization, execId)) {
    is AccountAuthControlPlaneResult.Success -> respondText(
      text = result.value.second,
      contentType = ContentType.Application.Json,
      status = HttpStatusCode.fromValue(result.value.first),
    )
    is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(result)
  }
}
