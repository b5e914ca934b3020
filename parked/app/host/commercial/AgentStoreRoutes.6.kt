package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.security.CustomerPortalAuthConfig
import app.host.security.hasCustomerPortalOrigin
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

// Resolves and verifies the caller of an agent store request. Tenant identifiers from the path,
// query and headers are validated and must agree; the caller is then resolved through the local
// or hosted auth path. On any failure an error response is sent and null is returned.
private suspend fun ApplicationCall.requireVerifiedStoreCaller(
  coordinator: AccountAuthCoordinator,
  mutating: Boolean = false,
): VerifiedStoreCallerContext? {
  val pathTenantId = parameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() }
  // The first present source wins, before trimming. A blank query tenantId becomes null without
  // falling through to workspaceId or the headers.
  val queryOrHeaderWorkspaceId = (
    request.queryParameters["tenantId"]
      ?: request.queryParameters["workspaceId"]
      ?: request.headers["X-Workspace-Id"]
      ?: request.headers["X-Tenant-Id"]
    )?.trim()?.takeIf { it.isNotEmpty() }

  if (pathTenantId != null && !AgentStoreControlPlaneAllowlist.isSafeSegment(pathTenantId)) {
    respond(
      HttpStatusCode.BadRequest,
      ErrorResponse("VALIDATION_ERROR", "Invalid tenantId path parameter"),
    )
    return null
  }
  if (queryOrHeaderWorkspaceId != null && !AgentStoreControlPlaneAllowlist.isSafeSegment(queryOrHeaderWorkspaceId)) {
    respond(
      HttpStatusCode.BadRequest,
      ErrorResponse("VALIDATION_ERROR", "Invalid workspace or tenant identifier"),
    )
    return null
  }
  // Conflicting identifiers are refused with 403 rather than 400.
  if (pathTenantId != null && queryOrHeaderWorkspaceId != null && pathTenantId != queryOrHeaderWorkspaceId) {
    respond(
      HttpStatusCode.Forbidden,
      ErrorResponse(
        code = "WORKSPACE_MISMATCH",
        message = "Path tenantId $pathTenantId conflicts with requested workspace header/query $queryOrHeaderWorkspaceId",
      ),
    )
    return null
  }
  // This is null when no identifier was supplied.
  val requestedTenantId = pathTenantId ?: queryOrHeaderWorkspaceId

  val hostedMode = coordinator.hostedMode()
  val principal = securityPrincipal(this)
  val human = principal as? AuthenticatedHuman
  val authHeader = request.headers[HttpHeaders.Authorization]?.trim()
  // The match needs "Bearer " with its trailing space, in any case. A trimmed header of just
  // "Bearer" does not count.
  val hasBearer = authHeader?.startsWith("Bearer ", ignoreCase = true) == true
  val resolved = when {
    // Outside hosted mode, any caller lacking a human principal or a bearer token goes the local
    // route. In hosted mode such callers get 401.
    !hostedMode && (human == null || !hasBearer) -> {
      // Outside hosted mode, a caller without both a human principal and a bearer token
      // is resolved through the local caller context.
      resolveVerifiedLocalCallerContext(coordinator, requestedTenantId)
    }
    human != null && hasBearer -> {
      val portalAuthConfig = coordinator.resolvePortalAuthConfig(
        config = CustomerPortalAuthConfig.fromEnv(),
        hostedMode = hostedMode,
        hasDedicatedPortalEnv = CustomerPortalAuthConfig.hasDedicatedPortalEnv(),
      )
      // The origin check applies only to mutating calls, and only when a portal auth config
      // resolves. Reads and unconfigured portals skip it.
      if (mutating && portalAuthConfig != null && !hasCustomerPortalOrigin(this)) {
        respond(
          HttpStatusCode.Forbidden,
          ErrorResponse(
            code = "ORIGIN_REJECTED",
            message = "Agent store write requests require an allowed customer portal origin",
          ),
        )
        return null
      }
      // authHeader cannot be null here, because hasBearer is only true when the header is present.
      resolveVerifiedHostedCallerContext(
        coordinator,
        hostedCaller = HostedStoreCaller(human = human, authHeader = authHeader!!),
        requestedTenantId = requestedTenantId,
        correlationId = agentStoreCorrelationId(),
      )
    }
    else -> {
      respond(
        HttpStatusCode.Unauthorized,
        ErrorResponse("UNAUTHENTICATED", "An authenticated customer session is required"),
      )
      return null
    }
  }

  return when (resolved) {
    is AccountAuthControlPlaneResult.Failure -> {
      respond(HttpStatusCode.fromValue(resolved.status), ErrorResponse(resolved.code, resolved.message))
      null
    }
    is AccountAuthControlPlaneResult.Success -> resolved.value
  }
}
