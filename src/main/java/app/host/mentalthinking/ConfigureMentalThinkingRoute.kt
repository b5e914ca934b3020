package app.host.mentalthinking

import app.shared.contracts.http.ConfigureMentalThinkingRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * POST handler applying a mental thinking configuration.
 *
 * On failure, responds with the status mapped from the failure code and an [ErrorResponse].
 */
suspend fun RoutingContext.configureMentalThinkingRoute(
    mentalThinkingService: MentalThinkingService,
) {
    val req = call.receive<ConfigureMentalThinkingRequest>()
    when (val r = mentalThinkingService.configure(req)) {
        is MentalThinkingService.Result.Ok -> call.respond(r.value)
        is MentalThinkingService.Result.Failure -> {
            // Status must be set before respond commits the response. Otherwise the failure body
            // would be sent with the default 200.
            call.response.status(statusCodeFor(r.code))
            call.respond(ErrorResponse(r.code, r.message))
        }
    }
}
