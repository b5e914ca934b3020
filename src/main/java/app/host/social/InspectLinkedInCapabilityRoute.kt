/*
 * Answers a request for one tenant's live LinkedIn capability. It first checks the tenantId path
 * parameter, then checks access through the injected callback, and only then asks the service,
 * whose result becomes the response body.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.inspectLinkedInCapabilityRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
) {
    // The trimmed value is what gets authorized and passed on, so a tenantId of only spaces counts
    // as missing and gets a 400.
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId",
            ),
        )
        return
    }

    // serviceProvider is called only after both checks pass, so a rejected request never obtains
    // the service.
    call.respond(serviceProvider().inspectLiveLinkedInCapability(tenantId))
}
