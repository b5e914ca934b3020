/*
 * Registers the HQ HTTP routes for ORION, SOREN and AXIOM and supplies the shared checks and
 * response helpers they use. The research route and the SOREN and AXIOM catch-all handlers first
 * get a caller context from requireVerifiedOrionHqContext. That function runs requireHqAccess and
 * then refuses any tenant or actor value in a header or query parameter that disagrees with the
 * verified identity. ORION actions run inside respondOrionAction, which turns validation
 * exceptions into ErrorResponse bodies. SOREN and AXIOM requests are forwarded to the matching
 * service's handleApi, and the status code and JSON text that come back are sent unchanged.
 */
package app.host.hq

import app.host.HostRuntime
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionRunBoundedResearchRequest
import app.host.commercial.OrionValidationException
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import java.util.UUID
import kotlin.reflect.typeOf

// Runs a bounded research pass for the verified tenant and answers with the refreshed workspace state.
internal suspend fun RoutingContext.hqOrionResearchRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> OrionIntelligenceExecutiveService,
) {
    // A null context means the request was refused and an answer has already been sent, so the
    // handler just returns.
    val context = call.requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Any failure to read or deserialize the body becomes null, so a malformed payload gets a 400
    // here instead of an exception.
    val request = runCatching { call.receive<OrionRunBoundedResearchRequest>() }.getOrNull()
    if (request == null) call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Valid research run payload required"))
    else call.respondOrionAction(HttpStatusCode.Created) {
        // The caller's X-Correlation-Id is reused when present; otherwise an id of the form
        // "orion-hq-research-<random UUID>" is generated.
        val service = serviceProvider(); val correlationId = call.request.headers["X-Correlation-Id"] ?: "orion-hq-research-${UUID.randomUUID()}"
        // The result of the run is dropped. The block's value is the workspace for the same
        // tenant, data mode and user, and respondOrionAction sends it with 201 Created.
        service.runBoundedResearch(context.tenantId, request, context.human.userId, correlationId); service.workspace(context.tenantId, request.dataMode, context.human.userId)
    }
}

/**
 * ORION services come from a provider lambda called on each request. A null SOREN or AXIOM service
 * makes handleHqExec fall back to the instance held by HostRuntime.
 */
fun Routing.hqOrionRoutes(
    serviceProvider: () -> OrionIntelligenceExecutiveService,
    accessAuthorizer: HqAccessAuthorizer,
    sorenService: SorenSecurityExecutiveService? = null,
    axiomService: AxiomTechnologyExecutiveService? = null,
) {
    route("/api/hq/orion") {
        get("/workspace") { respondHqOrionWorkspace(accessAuthorizer, serviceProvider) }
        get("/entities") { respondHqOrionTrackedEntities(accessAuthorizer, serviceProvider) }
        get("/entities/{entityId}") { respondOrionEntityDetail(accessAuthorizer, serviceProvider) }
        post("/sources") { registerOrionSource(accessAuthorizer, serviceProvider) }
        post("/claims") { respondOrionRecordClaim(accessAuthorizer, serviceProvider) }
        // The research route is the only ORION route here that answers 201 on success.
        post("/research/runs") { hqOrionResearchRoute(accessAuthorizer, serviceProvider) }
        post("/handoffs") { handleOrionHandoff(accessAuthorizer, serviceProvider) }
        post("/tools/invoke") { handleOrionToolInvocation(accessAuthorizer, serviceProvider) }
        post("/consult") { orionConsultRoute(accessAuthorizer, serviceProvider) }
    }

    // SOREN and AXIOM requests pass the same HQ access and spoofing checks
    // before they are handed to the respective executive service.
    route("/api/hq/soren") {
        get("{tail...}") { handleHqExec(call, axiomService, sorenService, accessAuthorizer, isAxiom = false, method = "GET") }
        // "{tail...}" captures all remaining path segments, so any deeper path under this prefix
        // reaches the same handler.
        post("{tail...}") { handleHqExec(call, axiomService, sorenService, accessAuthorizer, isAxiom = false, method = "POST") }
    }
    route("/api/hq/axiom") {
        get("{tail...}") { handleHqExec(call, axiomService, sorenService, accessAuthorizer, isAxiom = true, method = "GET") }
        post("{tail...}") { handleHqExec(call, axiomService, sorenService, accessAuthorizer, isAxiom = true, method = "POST") }
    }
}

/**
 * Returns the verified context, or null after a response has already been written.
 */
internal suspend fun ApplicationCall.requireVerifiedOrionHqContext(accessAuthorizer: HqAccessAuthorizer): HqAccessContext? {
    val context = requireHqAccess(accessAuthorizer) ?: return null

    val tenantHeaderCandidates = listOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
        request.queryParameters["tenantId"],
    )
    // A value counts as spoofed only when it is non-blank and, once trimmed, differs from the
    // verified tenant. For verified tenant "t1", " t1 " passes and "t2" is denied.
    val spoofedTenant = tenantHeaderCandidates
        .firstOrNull { !it.isNullOrBlank() && it.trim() != context.tenantId }
    if (spoofedTenant != null) {
        // The status is set before respond so that the error body goes out as 403.
        response.status(HttpStatusCode.Forbidden)
        respond(
            ErrorResponse(
                code = "SPOOFED_TENANT_DENIED",
                message = "Caller-supplied tenant authority is never trusted on ORION routes",
            )
        )
        return null
    }

    val actorHeaderCandidates = listOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.headers["X-Principal-Id"],
        request.headers["X-Forwarded-User"],
        request.queryParameters["actorId"],
    )
    // Actor values are checked the same way against the verified user id, and any one of the six
    // sources that disagrees is enough to deny.
    val spoofedActor = actorHeaderCandidates
        .firstOrNull { !it.isNullOrBlank() && it.trim() != context.human.userId }
    if (spoofedActor != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(
            ErrorResponse(
                code = "SPOOFED_ACTOR_DENIED",
                message = "Caller-supplied actor identity is never trusted on ORION routes",
            )
        )
        return null
    }

    return context
}

internal suspend fun handleHqExec(
    call: ApplicationCall,
    axiomService: AxiomTechnologyExecutiveService?,
    sorenService: SorenSecurityExecutiveService?,
    accessAuthorizer: HqAccessAuthorizer,
    isAxiom: Boolean,
    method: String,
): Unit = with(call) {
    val context = requireVerifiedOrionHqContext(accessAuthorizer) ?: return
    // Role membership names are collected once, and the same set is reused for the owner check and
    // for the SOREN principal.
    val roles = context.human.roleMemberships.map { it.name }.toSet()
    // Holding either the OWNER or the FOUNDER role makes the caller a verified platform owner.
    val isPlatformOwner = roles.contains("OWNER") || roles.contains("FOUNDER")
    // The founder header is only forwarded as an assertion when the caller
    // is not already a platform owner.
    val assertedFounder = request.headers["X-Colter-Founder"]
        ?.equals("true", ignoreCase = true) == true && !isPlatformOwner
    // For /api/hq/axiom/a/b the tail segments join to "a/b"; with no segments the sub-path is
    // empty.
    val subPath = parameters.getAll("tail")?.joinToString("/") ?: ""

    // Read body if POST
    val bodyText = if (method == "POST") {
        // Every failure while reading the body is caught below, including the BadRequestException
        // for a malformed Content-Type. The service then receives a null bodyText instead of an
        // error response.
        try {
            val contentCharset = try {
                // UTF-8 is used when the Content-Type carries no charset.
                request.contentCharset() ?: Charsets.UTF_8
            } catch (cause: BadContentTypeFormatException) {
                throw BadRequestException("Illegal Content-Type format: ${request.headers[HttpHeaders.ContentType]}", cause)
            }
            val channel = receiveNullable<ByteReadChannel>()
                ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
            // The whole body is read into memory as one string before it is handed on.
            channel.readRemaining().readText(charset = contentCharset)
        } catch (e: Throwable) {
            null
        }
    } else {
        null
    }

    // AXIOM gets the owner flag as isVerifiedFounder, with the header-only assertion passed
    // separately.
    val res = if (isAxiom) {
        (axiomService ?: HostRuntime.axiomTechnologyExecutiveService).handleApi(
            tenantId = context.tenantId,
            actorId = context.human.userId,
            isVerifiedFounder = isPlatformOwner,
            method = method,
            subPath = subPath,
            modeParam = request.queryParameters["mode"],
            bodyText = bodyText,
            callerSelectedFounderHeader = assertedFounder
        )
    } else {
        // The principal's arguments are positional, so they must keep the constructor's order:
        // user, tenant, roles, owner flag and, last, the asserted founder flag.
        val soren = sorenService ?: HostRuntime.sorenSecurityExecutiveService
        // Build principal to match SOREN signature
        val principal = SorenSecurityPrincipal(
            context.human.userId,
            context.tenantId,
            roles,
            true,
            isPlatformOwner,
            null,
            null,
            assertedFounder
        )
        soren.handleApi(
            principal = principal,
            tenantId = context.tenantId,
            isCustomerPortal = false,
            method = method,
            subPath = subPath,
            modeParam = request.queryParameters["mode"],
            bodyText = bodyText
        )
    }

    // The service returns a pair of numeric status and JSON text, and both are passed straight
    // through to the response.
    respondText(res.second, ContentType.Application.Json, HttpStatusCode.fromValue(res.first))
}

/**
 * The function is reified and inline so that respond can serialize the concrete result type.
 * Exceptions other than the two caught here propagate to the caller.
 */
internal suspend inline fun <reified T : Any> ApplicationCall.respondOrionAction(
    successStatus: HttpStatusCode = HttpStatusCode.OK,
    block: () -> T,
) {
    try {
        val result = block()
        response.status(successStatus)
        respond(result)
    } catch (ex: OrionValidationException) {
        // OrionValidationException carries its own HTTP status, and this catch is checked before
        // the IllegalArgumentException fallback.
        response.status(HttpStatusCode.fromValue(ex.httpStatus))
        respond(ErrorResponse(code = "ORION_VALIDATION_ERROR", message = ex.message))
    } catch (ex: IllegalArgumentException) {
        response.status(HttpStatusCode.BadRequest)
        // An IllegalArgumentException always maps to 400, with a fixed message when the exception
        // has none.
        respond(ErrorResponse(code = "ORION_VALIDATION_ERROR", message = ex.message ?: "Invalid ORION request"))
    }
}
