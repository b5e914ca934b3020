/*
 * Reads an EvaluateCapabilityRequest and responds with the GateEvaluationDto that
 * ModuleService.evaluateCapability returns.
 */
package app.host.module

import app.shared.contracts.http.EvaluateCapabilityRequest
import app.shared.contracts.http.GateEvaluationDto

import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlin.reflect.typeOf

suspend fun RoutingContext.evaluateCapabilityRoute(service: ModuleService) {
    // A missing body throws CannotTransformContentToTypeException, and no service exception is
    // caught here, unlike in the assignment route.
    val req = call.receiveNullable<EvaluateCapabilityRequest>() ?: throw CannotTransformContentToTypeException(typeOf<EvaluateCapabilityRequest>())
    call.respond<GateEvaluationDto>(service.evaluateCapability(req))
}
