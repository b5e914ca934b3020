/*
 * Ktor route handler that connects a Meta account for one tenant. It checks the tenantId path
 * parameter, runs the injected tenant access check, reads an optional body, then hands tenant,
 * actor and request to the service and responds with whatever it returns. Authorization, service
 * lookup and actor resolution are all passed in as functions, so the handler holds no state of its
 * own.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleConnectMeta(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
    resolveActorId: (ApplicationCall) -> String
) {
    // Trimming first means a tenantId made only of spaces is rejected with 400, and the trimmed
    // value is what gets authorized and passed on.
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"))
        return
    }
    // Access is checked before the body is read, so a denied caller gets 403 without its body
    // being parsed.
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                code = "TENANT_ISOLATION_DENIED",
                message = "Cross-tenant access denied for tenant $tenantId"
            )
        )
        return
    }
    // A missing or unreadable body falls back to a default request.
    val request = kotlin.runCatching {
        // A null body is turned into an exception so it takes the same fallback as a parse
        // failure.
        call.receiveNullable<MetaConnectRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<MetaConnectRequest>())
    }.getOrElse {
        MetaConnectRequest()
    }
    val result = serviceProvider().connectMetaAccount(
        tenantId = tenantId,
        actorId = resolveActorId(call),
        request = request
    )
    call.respond(result)
}
