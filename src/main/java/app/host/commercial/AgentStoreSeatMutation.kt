/*
 * Handles an HTTP request that assigns or revokes a store seat. It checks the caller, product id,
 * workspace type and role, and only then reads the body, so a caller rejected at those steps never
 * has its body consumed. A valid request becomes either a DELETE or a POST to the control plane
 * through the coordinator. A successful upstream reply is relayed only after parseSeatListResponse
 * accepts it for the verified workspace and product; upstream failures are mapped to
 * ErrorResponse.
 */
package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.CanonicalEnterpriseRole
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Assigns or revokes a seat on an organisation store product.
 *
 * The body must be an application/json request, non-empty and at most 64 KiB before parsing.
 * The action must be ASSIGN or REVOKE and the member account id must be a safe path segment.
 *
 * Only ORGANISATION workspaces whose role may manage store seats are allowed; others get 403.
 */
internal suspend fun io.ktor.server.routing.RoutingContext.handleAgentStoreSeatMutation(
    coordinator: AccountAuthCoordinator,
) {
    // The header is set before any check, so every response, including each early error exit,
    // carries no-store.
    call.response.header(HttpHeaders.CacheControl, "no-store")
    val verified = call.requireVerifiedStoreCaller(coordinator, mutating = true) ?: return
    // A missing productId becomes an empty string and goes through the same isSafeSegment check as
    // any other value. Trimming keeps surrounding whitespace out of the control-plane path that
    // embeds it.
    val productId = call.parameters["productId"]?.trim().orEmpty()
    if (!AgentStoreControlPlaneAllowlist.isSafeSegment(productId)) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Invalid productId"))
        return
    }
    if (verified.workspaceType != StoreWorkspaceCustomerType.ORGANISATION) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse("ORGANISATION_WORKSPACE_REQUIRED", "Seat assignment is only supported for ORGANISATION workspaces"),
        )
        return
    }
    if (!CanonicalEnterpriseRole.canManageOrganisationStoreSeats(verified.workspace.role)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                "INSUFFICIENT_ENTERPRISE_ROLE",
                "Organisation store seat mutations require OWNER, ENTERPRISE_ADMIN, or AI_ADMIN role (caller role: ${verified.workspace.canonicalEnterpriseRole})",
            ),
        )
        return
    }
    val maxBytes = 65536
    if (call.request.contentType().withoutParameters() != ContentType.Application.Json) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Expected application/json request body"))
        return
    }
    // Read one byte past the limit so an oversized body can be detected.
    val bytes = call.receiveChannel().readRemaining(maxBytes + 1L).readBytes()
    // The read is capped at 65537 bytes, so a larger result means the body was too big. For
    // example, a 70000-byte upload yields 65537 bytes here and is rejected, while exactly 65536
    // bytes passes.
    if (bytes.isEmpty() || bytes.size > maxBytes) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Request body must be non-empty JSON within size bounds"))
        return
    }
    // The bytes are decoded only after the size check, so the limit applies to raw bytes. The
    // charset comes from the Content-Type parameter, with UTF-8 when none is declared.
    val charset = call.request.contentType().charset() ?: Charsets.UTF_8
    val raw = String(bytes, charset)
    // SerializationException is a subclass of IllegalArgumentException, so it must be caught
    // first. If the order were swapped, malformed JSON would get the "Invalid JSON" message
    // instead.
    val request = try {
        agentStoreJson.decodeFromString(AgentStoreSeatMutationRequestDto.serializer(), raw)
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Malformed JSON request body"))
        return
    } catch (_: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Invalid JSON request body"))
        return
    }
    val action = request.normalizedAction
    val effectiveMemberAccountId = request.effectiveMemberAccountId
    // The member id gets the same safe-segment check as productId because the REVOKE branch
    // interpolates it into the control-plane path.
    if (action !in setOf("ASSIGN", "REVOKE") || !AgentStoreControlPlaneAllowlist.isSafeSegment(effectiveMemberAccountId)) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Seat mutation requires action ASSIGN or REVOKE and a valid memberAccountId or targetAccountId"))
        return
    }
    // REVOKE becomes a DELETE on the member's own seat path with no body, while ASSIGN posts to
    // the product's seats collection. Both forward the call's correlation id and idempotency key.
    val forwarded = if (action == "REVOKE") {
        coordinator.forwardAgentStoreControlPlaneRequest(
            method = AgentStoreProxyMethod.DELETE,
            controlPlanePath = "/tenants/${verified.workspace.tenantId}/agent-store/products/$productId/seats/$effectiveMemberAccountId",
            hostedCaller = verified.hostedCaller,
            correlationId = call.agentStoreCorrelationId(),
            idempotencyKey = call.agentStoreIdempotencyKey(),
        )
    } else {
        // The upstream body is rebuilt from just these two fields, so any other fields in the
        // client JSON are not forwarded.
        val cpBody = buildJsonObject {
            put("memberAccountId", effectiveMemberAccountId)
            // A blank or absent-by-default licenceRole falls back to AGENT_ASSIGNED_USER.
            put("licenceRole", request.licenceRole.ifBlank { "AGENT_ASSIGNED_USER" })
        }
        coordinator.forwardAgentStoreControlPlaneRequest(
            method = AgentStoreProxyMethod.POST,
            controlPlanePath = "/tenants/${verified.workspace.tenantId}/agent-store/products/$productId/seats",
            canonicalJsonBody = agentStoreJson.encodeToString(JsonObject.serializer(), cpBody),
            hostedCaller = verified.hostedCaller,
            correlationId = call.agentStoreCorrelationId(),
            idempotencyKey = call.agentStoreIdempotencyKey(),
        )
    }
    when (forwarded) {
        is AccountAuthControlPlaneResult.Failure -> {
            // Failure carries its own status, code and message, which are relayed to the client as
            // they are.
            call.response.status(HttpStatusCode.fromValue(forwarded.status))
            call.respond(ErrorResponse(forwarded.code, forwarded.message))
        }
        is AccountAuthControlPlaneResult.Success -> {
            // Only a 2xx upstream reply is considered for relay. If parsing returns null, the
            // client gets 502 rather than the raw body. Otherwise the upstream status is kept, so
            // a 201 stays a 201.
            if (forwarded.value.status in 200..299) {
                val payload = parseSeatListResponse(forwarded.value.body, verified, productId)
                if (payload == null) {
                    call.response.status(HttpStatusCode.BadGateway)
                    call.respond(
                        ErrorResponse(
                            "CONTROL_PLANE_UNSAFE_RESPONSE",
                            "Control Plane returned an invalid store seat mutation payload",
                        ),
                    )
                    return
                }
                call.response.status(HttpStatusCode.fromValue(forwarded.value.status))
                call.respond(payload)
            } else {
                // Non-2xx replies go through parseControlPlaneError, and its returned status, code
                // and message are what the client sees.
                val error = parseControlPlaneError(forwarded.value)
                call.response.status(HttpStatusCode.fromValue(error.status))
                call.respond(ErrorResponse(error.code, error.message))
            }
        }
    }
}
