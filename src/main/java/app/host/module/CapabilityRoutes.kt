/*
 * Exposes the HTTP endpoints under /api/modules/capabilities and turns each request into a call on
 * a CapabilityExecutionService, sending back its result or a mapped DTO. The invoke endpoint reads
 * the body as a raw JSON object first and picks the assigned or plain request type by whether an
 * assignmentId key is present. It then derives the status from the result's error through
 * errorStatusCode. The operation, evidence and discovery endpoints require a tenantId query
 * parameter and answer 400 before touching the service when it is missing.
 */
package app.host.module

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.DevInvokeCapabilityRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.InvokeAssignedCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.OperationStatusResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Strict decoder: because ignoreUnknownKeys is false, a body carrying any field the chosen request
 * class does not declare fails decoding and gets a 400 instead of having the field dropped.
 */
private val capabilityRequestJson = Json { ignoreUnknownKeys = false }

fun Routing.capabilityRoutes(service: CapabilityExecutionService): Route {
    return route("/api/modules/capabilities") {
        post("invoke") {
            // Receiving a JsonObject lets the handler look at the keys before committing to a
            // type, so the body must be a JSON object.
            val payload = call.receive<JsonObject>()
            // Only the key's presence matters here, so an assignmentId of null still routes to the
            // assigned request type.
            val result = if (payload.containsKey("assignmentId")) {
                val request = try {
                    capabilityRequestJson.decodeFromJsonElement<InvokeAssignedCapabilityRequest>(payload)
                } catch (e: SerializationException) {
                    call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "invalid capability request"))
                    // Returning right after the 400 ends the handler, so no second response is
                    // sent and the service is never called.
                    return@post
                }
                service.invokeAssigned(request)
            } else {
                val request = try {
                    capabilityRequestJson.decodeFromJsonElement<InvokeCapabilityRequest>(payload)
                } catch (e: SerializationException) {
                    call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "invalid capability request"))
                    return@post
                }
                service.invoke(request)
            }
            // A result that is not ok but carries no error still gets 200; only a non-null error
            // changes the status. For example, ok false with PROVIDER_TIMEOUT answers 504 with the
            // result as the body.
            val status = when {
                result.ok -> HttpStatusCode.OK
                result.error == null -> HttpStatusCode.OK
                else -> errorStatusCode(result.error!!)
            }
            call.respond(status, result)
        }

        get("operations/{operationId}") {
            // The lookup takes the tenant as well as the id, so an operationId from another tenant
            // is not found and gets a 404.
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
            val operationId = call.parameters["operationId"] ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "operationId required"))
            val row = service.operations.findById(tenantId, operationId) ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "operation not found"))
            // Every field of the row is copied by name into the response, so a field added to the
            // row must also be added here to appear in the response.
            call.respond(OperationStatusResponse(
                operationId = row.operationId,
                tenantId = row.tenantId,
                moduleId = row.moduleId,
                connectionId = row.connectionId,
                capabilityKey = row.capabilityKey,
                operationKey = row.operationKey,
                status = row.status,
                error = row.error,
                errorMessage = row.errorMessage,
                approvalId = row.approvalId,
                correlationId = row.correlationId,
                evidenceId = row.evidenceId,
                createdAt = row.createdAt,
                updatedAt = row.updatedAt
            ))
        }

        post("operations/{operationId}/resume") {
            val operationId = call.parameters["operationId"] ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "operationId required"))
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
            // Unlike invoke, this response uses the default status whatever the result holds, so
            // failures still arrive with 200.
            val result = service.resumeAfterApproval(tenantId, operationId)
            call.respond(result)
        }

        get("evidence/{evidenceId}") {
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
            val evidenceId = call.parameters["evidenceId"] ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "evidenceId required"))
            val row = service.evidenceRepo.findById(tenantId, evidenceId) ?: return@get call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "evidence not found"))
            call.respond(service.evidenceRepo.toDto(row))
        }

        get("evidence") {
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
            // moduleId is optional and is passed as null when absent.
            val moduleId = call.request.queryParameters["moduleId"]
            val rows = service.evidenceRepo.listByTenant(tenantId, moduleId)
            call.respond(rows.map { service.evidenceRepo.toDto(it) })
        }

        get("discoverable") {
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId is required"))
            val callerId = call.request.queryParameters["callerId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "callerId is required"))
            // A missing callerType falls back to AGENT, but a present yet unknown one is rejected
            // below.
            val callerTypeName = call.request.queryParameters["callerType"] ?: "AGENT"
            // This check comes after the presence checks and catches values that are present but
            // blank, such as an empty or all-space tenantId.
            if (tenantId.isBlank() || callerId.isBlank()) {
                return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenant and caller are required"))
            }

            // valueOf needs the exact enum name, so "agent" throws, and runCatching turns that
            // into a 400.
            val callerType = runCatching { CallerTypeDto.valueOf(callerTypeName) }
                .getOrElse { return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "invalid caller type")) }
            val response = service.discover(
                tenantId = tenantId,
                callerId = callerId,
                callerType = callerType
            )
            call.respond(response)
        }

        post("dev/invoke") {
            // Decoded through receive rather than capabilityRequestJson, so the strict unknown-key
            // rule above does not apply, and no SerializationException handler is present here.
            val req = call.receive<DevInvokeCapabilityRequest>()
            // The caller type is always USER, and no assignmentId is set, so dev calls always go
            // through the plain invoke path.
            val invokeReq = InvokeCapabilityRequest(
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityKey = req.capabilityKey,
                callerType = CallerTypeDto.USER,
                callerId = req.callerId,
                input = req.input,
                idempotencyKey = req.idempotencyKey,
                correlationId = req.correlationId
            )
            val result = service.invoke(invokeReq)
            // As with resume, the result is sent with the default status even when it holds an
            // error.
            call.respond(result)
        }
    }
}

/**
 * Exhaustive when with no else branch, so a new CapabilityErrorDto value fails to compile until it
 * is mapped here. Host-side policy, approval and lookup failures, including the not-found ones,
 * answer 403. The PROVIDER_* values each get their own status.
 */
private fun errorStatusCode(error: CapabilityErrorDto): HttpStatusCode = when (error) {
    CapabilityErrorDto.INVALID_INPUT -> HttpStatusCode.BadRequest
    CapabilityErrorDto.ENTITLEMENT_DENIED,
    CapabilityErrorDto.ASSIGNMENT_DENIED,
    CapabilityErrorDto.CONNECTION_NOT_READY,
    CapabilityErrorDto.AUTHORITY_DENIED,
    CapabilityErrorDto.APPROVAL_REQUIRED,
    CapabilityErrorDto.APPROVAL_REJECTED,
    CapabilityErrorDto.APPROVAL_EXPIRED,
    CapabilityErrorDto.MODULE_NOT_FOUND,
    CapabilityErrorDto.CAPABILITY_NOT_FOUND,
    CapabilityErrorDto.CONNECTOR_NOT_FOUND -> HttpStatusCode.Forbidden
    CapabilityErrorDto.PROVIDER_AUTH_EXPIRED -> HttpStatusCode.Unauthorized
    CapabilityErrorDto.PROVIDER_FORBIDDEN -> HttpStatusCode.Forbidden
    CapabilityErrorDto.PROVIDER_NOT_FOUND -> HttpStatusCode.NotFound
    CapabilityErrorDto.PROVIDER_CONFLICT -> HttpStatusCode.Conflict
    CapabilityErrorDto.PROVIDER_RATE_LIMITED -> HttpStatusCode.TooManyRequests
    CapabilityErrorDto.PROVIDER_UNAVAILABLE -> HttpStatusCode.ServiceUnavailable
    CapabilityErrorDto.PROVIDER_TIMEOUT -> HttpStatusCode.GatewayTimeout
    CapabilityErrorDto.PROVIDER_RESPONSE_INVALID -> HttpStatusCode.BadGateway
    CapabilityErrorDto.PROVIDER_RESPONSE_TOO_LARGE -> HttpStatusCode.PayloadTooLarge
    CapabilityErrorDto.CLOUD_AUTHORITY_UNAVAILABLE -> HttpStatusCode.Conflict
    // Both an unknown outcome and an internal error answer 500.
    CapabilityErrorDto.OUTCOME_UNKNOWN,
    CapabilityErrorDto.INTERNAL_ERROR -> HttpStatusCode.InternalServerError
}
