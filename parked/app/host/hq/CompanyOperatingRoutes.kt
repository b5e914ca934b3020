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
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

fun Routing.companyOperatingRoutes(
    serviceProvider: () -> CompanyOperatingSystemService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    // Every route first resolves the access context and returns on null. It then runs the service
    // call through companyResponse so that errors share one response mapping.
    route("/api/hq/company") {
        get("/conversations") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().conversations(call.companyMode()) } }
        // The conversation is created, then the full conversation list for the query mode is
        // returned, not the new entry.
        post("/conversations") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { val b = call.companyRequest<ConductorConversationCreationRequest>(); val s = serviceProvider(); s.createConversation(c, b.title, b.mode); s.conversations(call.companyMode()) } }
        get("/conversations/{id}") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().conversationProjection(call.parameters["id"].orEmpty(), call.companyMode()) } }
        // Like creation, this returns the refreshed conversation list rather than the renamed
        // item.
        post("/conversations/{id}/rename") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { val b = call.companyRequest<ConductorConversationRenameRequest>(); val s = serviceProvider(); s.renameConversation(c, call.parameters["id"].orEmpty(), b.title, b.mode); s.conversations(call.companyMode()) } }
        // A missing path id becomes an empty string, and the service decides how to treat it.
        post("/conversations/{id}/messages") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { val b = call.companyRequest<ConductorConversationMessageRequest>(); serviceProvider().appendConversationMessage(c, call.parameters["id"].orEmpty(), b.content, b.mode) } }
        post("/objectives/{id}/update") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { val b = call.companyRequest<ConductorObjectiveIntakeRequest>(); serviceProvider().conductorIntakeForObjective(c, call.parameters["id"].orEmpty(), b.content, b.execute, b.mode) } }
        get("/activity") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().activity(call.companyMode(), call.request.queryParameters["limit"]?.toInt() ?: 50) } }
        get("/executives/{id}/activity") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().executiveActivity(call.parameters["id"].orEmpty(), call.companyMode(), call.request.queryParameters["limit"]?.toInt() ?: 50) } }
        get("/history") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().history(call.companyMode(), call.request.queryParameters["limit"]?.toInt() ?: 100) } }
        get("/memory") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().memory(call.companyMode()) } }
        get("/workspace") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().workspaceSnapshot(call.companyMode()) } }
        get("/executives") {
            // executives() takes no mode, so any "mode" query value is ignored here.
            call.companyContext(accessAuthorizer) ?: return@get
            call.companyResponse {
                serviceProvider().executives()
            }
        }
        get("/acme") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().dashboard(call.companyMode()) } }
        get("/brief") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().brief(call.companyMode()) } }
        get("/weekly-review") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().weeklyReview(call.companyMode()) } }
        get("/usage") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().usage(call.companyMode()) } }
        // consult takes no access context, though the caller must still pass companyContext.
        post("/consult") { call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { serviceProvider().consult(call.companyRequest()) } }
        post("/objectives") {
            val context = call.companyContext(accessAuthorizer) ?: return@post
            call.companyResponse {
                serviceProvider().createObjective(context, call.companyRequest())
            }
        }
        post("/objectives/{id}/status") {
            val context = call.companyContext(accessAuthorizer) ?: return@post
            call.companyResponse {
                serviceProvider().updateObjectiveStatus(context, call.parameters["id"].orEmpty(), call.companyRequest())
            }
        }
        post("/decisions/{id}/resolve") {
            val context = call.companyContext(accessAuthorizer) ?: return@post
            call.companyResponse {
                serviceProvider().resolveDecision(context, call.parameters["id"].orEmpty(), call.companyRequest())
            }
        }
        post("/events") {
            val context = call.companyContext(accessAuthorizer) ?: return@post
            call.companyResponse {
                serviceProvider().accept(context, call.companyRequest())
            }
        }
        get("/conductor/status") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().conductorStatus(call.companyMode()) } }
        // The type parameter of companyRequest is inferred from the service method's parameter, so
        // the body shape follows that signature.
        post("/conductor/intake") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { serviceProvider().conductorIntake(c, call.companyRequest()) } }
        post("/conductor/items/{id}/advance") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { serviceProvider().advanceConductorItem(c, call.parameters["id"].orEmpty(), call.companyRequest()) } }
        post("/conductor/kill-switch") { val c = call.companyContext(accessAuthorizer) ?: return@post; call.companyResponse { serviceProvider().setConductorKillSwitch(c, call.companyRequest()) } }
        get("/operating-levels") { call.companyContext(accessAuthorizer) ?: return@get; call.companyResponse { serviceProvider().operatingLevels() } }
        post("/operating-levels/{id}") {
            val context = call.companyContext(accessAuthorizer) ?: return@post
            call.companyResponse {
                serviceProvider().updateOperatingLevel(context, call.parameters["id"].orEmpty(), call.companyRequest())
            }
        }
    }
}

private suspend fun ApplicationCall.companyContext(
    authorizer: HqAccessAuthorizer,
): HqAccessContext? {
    // requireHqAccess returns null when it has already handled the call, so nothing more is sent
    // from here.
    val context = requireHqAccess(authorizer) ?: return null
    // Any one of these headers, even with an empty value, denies the request.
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
        // The call is answered here, and null tells every route to stop without running the
        // service.
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_IDENTITY_OVERRIDE_DENIED", "Company authority comes only from the verified principal"))
        return null
    }
    // Either role is enough. Checking it after the override test means an override attempt is
    // refused even for an operator.
    if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_OPERATOR_REQUIRED", "Company operating state requires OWNER or OPERATOR authority"))
        return null
    }
    return context
}

/**
 * A missing "mode" defaults to LIVE. An unknown name makes valueOf throw IllegalArgumentException,
 * and UNCLASSIFIED is refused by require. Both become 400 only because every caller invokes this
 * inside companyResponse.
 */
private fun ApplicationCall.companyMode(): CompanyDataMode =
    CompanyDataMode.valueOf(request.queryParameters["mode"] ?: "LIVE").also {
        require(it != CompanyDataMode.UNCLASSIFIED) { "Invalid operating mode" }
    }

/**
 * 64 * 1024 = 65,536 characters.
 */
private const val MAX_COMPANY_BODY_CHARACTERS = 64 * 1024

/**
 * The whole body is read as text, then measured in UTF-16 chars rather than bytes, so 65,536 chars
 * passes and 65,537 is refused with a 400.
 */
private suspend inline fun <reified T : Any> ApplicationCall.companyRequest(): T {
    // Oversized bodies are rejected before decoding.
    val request = receiveText()
    require(request.length <= MAX_COMPANY_BODY_CHARACTERS) {
        "Company request exceeds the bounded payload size"
    }
    return Json.decodeFromString<T>(request)
}

/**
 * Each typed exception maps to a fixed status and code. Anything not listed here propagates to
 * Ktor's own error handling.
 */
private suspend inline fun <reified T : Any> ApplicationCall.companyResponse(noinline block: suspend () -> T) {
    try {
        // Run the service call off Ktor's event-loop threads.
        respond(withContext(Dispatchers.IO) { block() })
    } catch (denied: CompanyOperatingDenied) {
        // The exception message, when present, is returned to the client.
        respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (denial: ConductorPolicyDeniedException) {
        // The status is fixed at 403 while the error code comes from the exception itself.
        respond(HttpStatusCode.Forbidden, ErrorResponse(denial.code, denial.message ?: "Conductor policy denied"))
    } catch (fakeDone: ConductorFakeDoneRejectedException) {
        // 409 signals that the request conflicts with the recorded delivery state.
        respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", fakeDone.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        // Do not echo the rejected material.
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        // The raw decoder message is not returned, only a fixed text.
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (cycle: CompanyDependencyCycleRejected) {
        // 409 marks a dependency graph that would close a cycle.
        respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", cycle.message ?: "Dependency cycle rejected"))
    } catch (validation: IllegalArgumentException) {
        respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", validation.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Storage failures map to a uniform 503 without the raw dependency message.
        application.environment.log.warn("Company operating storage is unavailable")
        // No cause is logged or returned, so the SQL detail stays out of both.
        respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
