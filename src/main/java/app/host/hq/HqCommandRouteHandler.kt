/*
 * Submits a company objective by running the request through a fixed sequence of checks: HQ
 * access, body parsing, non-blank title and description, tenant match, identity match, then role.
 * After parsing, each failing check sets a status, responds with an ErrorResponse code and
 * returns, so later checks never run. Only when all pass does it call submitObjective and respond
 * with the plan's DTO. Known exceptions from that call map to 403, 409 or 400, and any other
 * exception propagates.
 */
package app.host.hq

import app.host.executive.ColterOperatingService
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CoordinationFailClosedException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqSubmitObjectiveRequest
import app.shared.domain.CompanyPriority
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

/**
 * Submit a company objective. The body's `requestedBy` must be present and match the
 * authenticated principal; only OWNER or OPERATOR humans may submit.
 */
class HqCommandRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val operatingService: ColterOperatingService,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A null result means access was denied, and the handler returns without writing a
        // response of its own.
        val context = call.requireHqAccess(accessAuthorizer) ?: return
        // A missing body is turned into the same exception as an unparseable one, so both take one
        // error path.
        val req = call.receiveNullable<HqSubmitObjectiveRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<HqSubmitObjectiveRequest>())
        if (req.title.isBlank() || req.description.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(code = "VALIDATION", message = "title and description required"),
            )
            return
        }
        // Only the principal's tenant is passed on below, so the body's tenantId serves solely as
        // this check.
        if (req.tenantId != context.tenantId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(code = "TENANT_ESCALATION", message = "requested tenant not in principal memberships"),
            )
            return
        }
        // Body identity cannot impersonate: requestedBy is required and must equal the
        // authenticated session user.
        if (req.requestedBy.isBlank() || req.requestedBy != context.human.userId) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(code = "IDENTITY_MISMATCH", message = "requestedBy must match authenticated principal"),
            )
            return
        }
        // Holding either role is enough to pass.
        if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(code = "FORBIDDEN", message = "company objectives require OWNER/OPERATOR authority"),
            )
            return
        }
        try {
            // A priority string that matches no CompanyPriority constant name exactly becomes null
            // instead of an error. Because runCatching absorbs the valueOf failure, it never
            // reaches the IllegalArgumentException catch below.
            val priority = req.priority?.let { runCatching { CompanyPriority.valueOf(it) }.getOrNull() }
            val plan = operatingService.submitObjective(
                title = req.title,
                description = req.description,
                tenantId = context.tenantId,
                requestedBy = context.human.userId,
                idempotencyKey = req.idempotencyKey,
                preferredExecutives = req.preferredExecutives,
                preferredPriority = priority,
            )
            // The DTO conversion takes the service as an argument, so it relies on that service.
            call.respond(plan.toDto(operatingService))
        } catch (e: CompanyOperatingDenied) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(code = "EXECUTIVE_CONSTRAINED", message = e.message ?: "Executive authority is constrained"),
            )
        } catch (e: ColterOperatingService.UnregisteredLeadException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse(code = "LEAD_UNREGISTERED", message = e.message ?: "lead executive not registered"))
        } catch (e: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(code = "CLASSIFICATION_FAILED", message = e.message ?: "classification failed closed"))
        } catch (e: CoordinationFailClosedException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse(code = "COORDINATION_GATE", message = e.message ?: "coordination gates not passed"))
        }
    }
}
