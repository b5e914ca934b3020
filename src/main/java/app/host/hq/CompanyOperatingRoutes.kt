/*
 * Defines the HTTP surface for the company operating API under /api/hq/company. Each route passes
 * through companyContext, which checks HQ access, blocks caller-supplied identity and requires an
 * OWNER or OPERATOR role. Only then does the route call its handler, giving it the service
 * provider and the resolved context. Handlers run inside companyResponse, which executes them on
 * the IO dispatcher and turns known domain, payload, validation and storage exceptions into fixed
 * ErrorResponse codes. companyMode reads the optional mode query parameter for handlers that need
 * a data mode.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyDataMode
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * serviceProvider is passed to handlers unresolved, so each handler decides when to obtain the
 * service; accessAuthorizer is shared by every route for the access check.
 */
fun Routing.companyOperatingRoutes(
    serviceProvider: () -> CompanyOperatingSystemService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    // Every route first resolves the access context and returns on null, then runs its handler
    // through companyResponse so that errors share one response mapping.
    route("/api/hq/company") {
        get("/conversations") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyConversationsPayload(serviceProvider, c) } }
        post("/conversations") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { companyConversationCreate(serviceProvider, c) } }
        get("/conversations/{id}") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { conversationPageRoute(serviceProvider, c, this) } }
        post("/conversations/{id}/rename") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { renameCompanyConversationResponse(serviceProvider, c) } }
        post("/conversations/{id}/messages") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { sendCompanyChatResponse(serviceProvider, c) } }
        post("/objectives/{id}/update") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { updateCompanyObjective(serviceProvider, c, this) } }
        get("/activity") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyObjectiveActivity(serviceProvider, c, this) } }
        get("/executives/{id}/activity") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyActivity(serviceProvider, c, this) } }
        get("/history") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyHistory(serviceProvider, c, this) } }
        get("/memory") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyMemoryPagePayload(serviceProvider, c) } }
        get("/workspace") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyWorkspacePayload(serviceProvider, c) } }
        get("/executives") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyExecutiveStatePayload(serviceProvider, c) } }
        get("/acme") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyConsultationPayload(serviceProvider, c) } }
        get("/brief") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyReviewPayload(serviceProvider, c) } }
        get("/weekly-review") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyReviewFlaggedPayload(serviceProvider, c) } }
        get("/usage") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { companyUsageResponse(serviceProvider, c) } }
        post("/consult") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { companyConsultResponse(serviceProvider, c) } }
        post("/objectives") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { companyObjectiveResponse(serviceProvider, c) } }
        // As with every route here, the {id} path segment is not read in this function; only the
        // handler can use it.
        post("/objectives/{id}/status") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { companyObjectiveTransition(serviceProvider, c) } }
        post("/decisions/{id}/resolve") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { resolveCompanyDecision(serviceProvider, c) } }
        post("/events") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { appendCompanyEvent(serviceProvider, c) } }
        get("/conductor/status") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { conductorStatusResponse(serviceProvider, c) } }
        post("/conductor/intake") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { conductorIntakeResponse(serviceProvider, c) } }
        post("/conductor/items/{id}/advance") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { conductorAdvanceResponse(serviceProvider, c) } }
        // The kill-switch and operating-level updates use the same OWNER/OPERATOR gate as read
        // routes; no stricter role check is applied in this file.
        post("/conductor/kill-switch") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { conductorKillSwitchRoute(serviceProvider, c, this) } }
        get("/operating-levels") { val c = call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { operatingLevelsRoute(serviceProvider, c, this) } }
        post("/operating-levels/{id}") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { operatingLevelUpdateRoute(serviceProvider, c, this) } }
    }
}

/**
 * Returns the verified access context, or null once a response has already been sent, so callers
 * must return immediately on null to avoid responding twice.
 */
internal suspend fun ApplicationCall.companyContext(
    authorizer: HqAccessAuthorizer,
): HqAccessContext? {
    // When requireHqAccess yields null, this returns null without responding here, so its own
    // failure response stands. That check runs before the override and role checks, so an
    // unauthorised request never reaches them.
    val context = requireHqAccess(authorizer) ?: return null
    // Only a header's presence matters: even an empty value triggers the 403. Ktor header lookup
    // ignores case, so x-tenant-id is rejected too.
    val suppliedIdentityHeaders = listOf(
        "X-Colter-Tenant",
        "X-Colter-Tenant-Id",
        "X-Tenant-Id",
        "X-Colter-Actor",
        "X-Colter-Actor-Id",
        "X-Actor-Id",
        "X-Principal-Id",
        "X-Forwarded-User",
        "X-Founder",
        "X-Is-Founder",
        "X-Colter-Founder",
    )
    // Query parameter names are matched exactly as written, so tenantId is rejected while tenantid
    // is not matched by this list.
    val suppliedIdentityParameters = listOf(
        "tenantId",
        "actorId",
        "founder",
        "isFounder",
        "principalId",
    )
    // Identity may only come from the verified principal, never from
    // caller-supplied headers or query parameters.
    if (
        suppliedIdentityHeaders.any { request.headers[it] != null } ||
        suppliedIdentityParameters.any { request.queryParameters[it] != null }
    ) {
        // The identity override check comes before the role check, so an OWNER who sends X-Founder
        // still gets COMPANY_IDENTITY_OVERRIDE_DENIED.
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_IDENTITY_OVERRIDE_DENIED", "Company authority comes only from the verified principal"))
        return null
    }
    // Either role is enough; a principal holding neither role, such as one with only other roles,
    // is refused.
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_OPERATOR_REQUIRED", "Company operating state requires OWNER or OPERATOR authority"))
        return null
    }
    return context
}

/**
 * With no mode parameter the result is LIVE. Enum.valueOf is case-sensitive, so mode=live throws
 * IllegalArgumentException, as does any unknown name.
 */
internal fun ApplicationCall.companyMode(): CompanyDataMode =
    CompanyDataMode.valueOf(request.queryParameters["mode"] ?: "LIVE").also {
        // UNCLASSIFIED is a real enum value but is refused explicitly. When this runs inside a
        // companyResponse block, both failures become 400 COMPANY_VALIDATION_ERROR.
        require(it != CompanyDataMode.UNCLASSIFIED) { "Invalid operating mode" }
    }

/**
 * reified T lets respond serialise the handler's result with its actual type. The block is
 * noinline because it is handed to withContext as a lambda object.
 */
internal suspend inline fun <reified T : Any> ApplicationCall.companyResponse(noinline block: suspend () -> T) {
    // The try also covers respond, and any exception type not caught below propagates to Ktor's
    // own error handling.
    try {
        // Run the service call off Ktor's event-loop threads.
        respond(withContext(Dispatchers.IO) { block() })
    } catch (denied: CompanyOperatingDenied) {
        // The denial message is returned to the client, falling back to a fixed text when it is
        // null.
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (denial: ConductorPolicyDeniedException) {
        // Unlike the other branches, the error code here comes from the exception itself rather
        // than a constant.
        respond(HttpStatusCode.Forbidden, ErrorResponse(denial.code, denial.message ?: "Conductor policy denied"))
    } catch (fakeDone: ConductorFakeDoneRejectedException) {
        // 409 signals that the request conflicts with the delivery evidence on record, not that
        // the payload is malformed.
        respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", fakeDone.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        // Do not echo the rejected material.
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        // kotlinx SerializationException extends IllegalArgumentException, so this branch must
        // stay above the IllegalArgumentException one. Otherwise malformed payloads would surface
        // as COMPANY_VALIDATION_ERROR carrying the parser's message.
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (cycle: CompanyDependencyCycleRejected) {
        // Cycle rejections answer 409 and pass through the exception message.
        respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", cycle.message ?: "Dependency cycle rejected"))
    } catch (validation: IllegalArgumentException) {
        // Catches require and valueOf failures from handlers and companyMode, exposing their
        // message to the client.
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", validation.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Storage failures map to a uniform 503 without the raw dependency message.
        application.environment.log.warn("Company operating storage is unavailable")
        // Only a fixed warning is logged; the exception is discarded, so no SQL detail reaches the
        // client or the log.
        respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
