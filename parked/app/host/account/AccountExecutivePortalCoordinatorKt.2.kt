package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText

// Soren/Axiom portal entry point: rejects caller-supplied tenant and actor identity,
// resolves the hosted caller, reads the request body and sends the control-plane result back.
private suspend fun ApplicationCall.handleSorenOrAxiomPortal(coordinator: AccountAuthCoordinator, execId: String, method: String) {
  val tenantId = parameters["id"]?.trim()
  if (tenantId.isNullOrBlank()) {
    respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "tenant id is required"))
    return
  }
  val platformHeaderTenant = listOf(
    request.headers["X-Colter-Tenant"],
    request.headers["X-Colter-Tenant-Id"],
    request.headers["X-Tenant-Id"],
  ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
  if (platformHeaderTenant != null) {
    respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
    return
  }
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
  val hostedCaller = if (usesHostedAccountBearer(coordinator)) resolveHostedAccountCaller() ?: return else null
  val subPath = parameters.getAll("tail")?.joinToString("/") ?: ""
  // An unreadable body is treated as absent.
  val bodyText = if (method == "POST") {
    try {
      receiveText()
    } catch (_: Throwable) { null }
  } else { null }
  val mode = request.queryParameters["mode"]
  val founder = request.headers["X-Colter-Founder"]?.equals("true", ignoreCase = true) == true
  val authorization = request.headers[HttpHeaders.Authorization]?.trim()
  when (val result = handleSorenPortalRequest(coordinator, tenantId, method, subPath, mode, bodyText, founder, hostedCaller, authorization, execId)) {
    is AccountAuthControlPlaneResult.Success -> respondText(
      text = result.value.second,
      contentType = ContentType.Application.Json,
      status = HttpStatusCode.fromValue(result.value.first),
    )
    is AccountAuthControlPlaneResult.Failure -> respondControlPlaneFailure(result)
  }
}
