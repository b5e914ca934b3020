/*
 * Turns a deprecation call into one SkillService.deprecate call and maps the outcome to an HTTP
 * reply. The id comes from the path parameters and the body is read as a DeprecateSkillRequest.
 * Success answers {"ok": true}, while each caught exception type becomes an ErrorResponse with its
 * own code and status.
 */
package app.host.skill

import app.shared.contracts.http.DeprecateSkillRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handles the POST request that deprecates the skill named by the "id" path parameter.
 */
class DeprecateSkillHandler(
    private val skillService: SkillService,
) : suspend (RoutingContext) -> Unit {
    /**
     * Because the class implements a suspend function type over RoutingContext, an instance can be
     * handed to routing as the handler body.
     */
    override suspend fun invoke(context: RoutingContext) {
        val id = context.call.parameters["id"]
            ?: run {
                // The status is set before respond, so the error body is sent with 400.
                context.call.response.status(HttpStatusCode.BadRequest)
                context.call.respond(
                    ErrorResponse(
                        "VALIDATION",
                        "id is required",
                    ),
                )
                // This returns from invoke, not just from run, so the request body is never read.
                return
            }
        // The body is parsed outside the try, so a failure while reading it is not mapped by the
        // handlers below.
        val req = context.call.receive<DeprecateSkillRequest>()

        try {
            skillService.deprecate(id, req)
            context.call.respond(mapOf("ok" to true))
        } catch (e: SkillVersionConflictException) {
            // Version and state conflicts share status 409 and are told apart only by the error
            // code.
            context.call.response.status(HttpStatusCode.Conflict)
            context.call.respond(
                ErrorResponse(
                    "VERSION_CONFLICT",
                    e.message ?: "skill changed",
                ),
            )
        } catch (e: SkillStateConflictException) {
            context.call.response.status(HttpStatusCode.Conflict)
            context.call.respond(
                ErrorResponse(
                    "STATE_CONFLICT",
                    e.message ?: "cannot deprecate skill",
                ),
            )
        } catch (e: SkillNotFoundException) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(
                ErrorResponse(
                    "NOT_FOUND",
                    e.message ?: "skill not found",
                ),
            )
        } catch (e: IllegalArgumentException) {
            // Each fallback text is sent only when the exception carries no message.
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(
                ErrorResponse(
                    "VALIDATION",
                    e.message ?: "invalid request",
                ),
            )
        }
    }
}
