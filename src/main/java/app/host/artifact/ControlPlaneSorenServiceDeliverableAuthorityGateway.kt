/*
 * Maps the service-deliverable registry operations onto control-plane HTTP paths under one order
 * and turns each forwarded answer into a gateway result. Every operation has two overloads: the
 * shorter one passes a null principal and so always takes the unhosted forwarding route, while the
 * longer one builds the path and body and hands them to the private forward method. forward picks
 * a coordinator call, then sorts the outcome into Success, NotFound or Rejected. One Json instance
 * encodes request bodies, decodes authority responses and writes error bodies, so its settings
 * govern all three.
 */
package app.host.artifact

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.ConfirmSorenServiceDeliverableStorageRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterSorenServiceDeliverableRequest
import app.shared.domain.AuthenticatedHuman

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Control-plane implementation of the service-deliverable authority gateway.
 * It does not hold artifact authority itself; it forwards each serialized
 * registry call to the control plane through [AccountAuthCoordinator]:
 *
 *   - with a hosted principal and caller authorization, staff calls
 *     (register / confirm-stored / registered) go through
 *     [AccountAuthCoordinator.forwardHostedStaffRequest] and the customer read
 *     (ready) goes through
 *     [AccountAuthCoordinator.forwardHostedAssessmentPortalRequest];
 *   - otherwise the call goes through
 *     [AccountAuthCoordinator.forwardAssessmentPortalRequest].
 *
 * On success the control plane's [AssessmentPortalArtifactAuthorityDto] is
 * returned as decoded. A coordinator failure and any non-2xx answer other than
 * 404 become a rejection; 404 means "not found"; a 2xx body that does not decode
 * as the DTO is rejected with 502 rather than passed downstream.
 */
internal class ControlPlaneSorenServiceDeliverableAuthorityGateway(
    private val coordinator: AccountAuthCoordinator,
    private val json: Json = Json {
        /**
         * Defaults are written so every request field reaches the control plane, even when it is
         * left at its default value.
         */
        encodeDefaults = true
        /**
         * Strict decoding: an authority response with a field the DTO lacks is treated as invalid
         * rather than partly read.
         */
        ignoreUnknownKeys = false
    },
) : SorenServiceDeliverableAuthorityGateway {
    // With hostedPrincipal fixed to null, forward can only choose forwardAssessmentPortalRequest,
    // whatever callerAuthorization holds.
    override suspend fun register(
        tenantId: String,
        orderId: String,
        request: RegisterSorenServiceDeliverableRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        register(tenantId, orderId, request, correlationId, idempotencyKey, callerAuthorization, hostedPrincipal = null)

    // Only register forwards the caller's idempotencyKey; confirmStored and the two reads send
    // null. The request is serialized with the class's Json, so default-valued fields are included
    // in the POST body.
    override suspend fun register(
        tenantId: String,
        orderId: String,
        request: RegisterSorenServiceDeliverableRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        forward(
            method = AssessmentPortalProxyMethod.POST,
            path = "${orderPath(tenantId, orderId)}/deliverable-artifacts",
            body = json.encodeToString(RegisterSorenServiceDeliverableRequest.serializer(), request),
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = true,
        )

    // Same null-principal delegation as the short register overload.
    override suspend fun registered(
        tenantId: String,
        orderId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        registered(tenantId, orderId, artifactId, correlationId, callerAuthorization, hostedPrincipal = null)

    // Reads one artifact by id under the order with a bodiless GET, on the staff route when the
    // call is hosted.
    override suspend fun registered(
        tenantId: String,
        orderId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        forward(
            method = AssessmentPortalProxyMethod.GET,
            path = "${orderPath(tenantId, orderId)}/deliverable-artifacts/$artifactId",
            body = null,
            correlationId = correlationId,
            idempotencyKey = null,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = true,
        )

    // Same null-principal delegation as the short register overload.
    override suspend fun confirmStored(
        tenantId: String,
        orderId: String,
        artifactId: String,
        request: ConfirmSorenServiceDeliverableStorageRequest,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        confirmStored(tenantId, orderId, artifactId, request, correlationId, callerAuthorization, hostedPrincipal = null)

    // Posts the storage confirmation for an existing artifact; for tenant t1, order o9 and
    // artifact a3 the path is
    // /tenants/t1/soren-service-orders/o9/deliverable-artifacts/a3/storage-confirmation.
    override suspend fun confirmStored(
        tenantId: String,
        orderId: String,
        artifactId: String,
        request: ConfirmSorenServiceDeliverableStorageRequest,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        forward(
            method = AssessmentPortalProxyMethod.POST,
            path = "${orderPath(tenantId, orderId)}/deliverable-artifacts/$artifactId/storage-confirmation",
            body = json.encodeToString(ConfirmSorenServiceDeliverableStorageRequest.serializer(), request),
            correlationId = correlationId,
            idempotencyKey = null,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = true,
        )

    // Same null-principal delegation as the short register overload.
    override suspend fun ready(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        ready(tenantId, orderId, correlationId, callerAuthorization, hostedPrincipal = null)

    // The only operation with staffRealm false, so a hosted call goes to the customer route. The
    // path names the order's singular deliverable-artifact and takes no artifact id.
    override suspend fun ready(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        forward(
            method = AssessmentPortalProxyMethod.GET,
            path = "${orderPath(tenantId, orderId)}/deliverable-artifact",
            body = null,
            correlationId = correlationId,
            idempotencyKey = null,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = false,
        )

    // Single exit for every operation: the inner when picks the coordinator call and the outer
    // when converts its result. A coordinator Failure keeps its status and becomes a JSON
    // ErrorResponse built from its code and message. The caller therefore sees the same error
    // shape whether the failure came from the coordinator or from an undecodable upstream body.
    private suspend fun forward(
        method: AssessmentPortalProxyMethod,
        path: String,
        body: String?,
        correlationId: String?,
        idempotencyKey: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        when (
            val forwarded =
                when {
                    // Both a principal and an authorization value are needed for the hosted
                    // routes. A principal without authorization falls through to the unhosted
                    // call, which then receives a null authorization.
                    hostedPrincipal != null && callerAuthorization != null ->
                        if (staffRealm) {
                            // The hosted principal is passed as the staff employee for register,
                            // registered and confirmStored.
                            coordinator.forwardHostedStaffRequest(
                                method = method,
                                path = path,
                                staffEmployee = hostedPrincipal,
                                authorization = callerAuthorization,
                                body = body,
                                correlationId = correlationId,
                                idempotencyKey = idempotencyKey,
                            )
                        } else {
                            // Reached only from ready, and the same principal is passed as the
                            // customer.
                            coordinator.forwardHostedAssessmentPortalRequest(
                                method = method,
                                path = path,
                                customer = hostedPrincipal,
                                authorization = callerAuthorization,
                                body = body,
                                correlationId = correlationId,
                                idempotencyKey = idempotencyKey,
                            )
                        }
                    else ->
                    coordinator.forwardAssessmentPortalRequest(
                        method = method,
                        path = path,
                        body = body,
                        correlationId = correlationId,
                        idempotencyKey = idempotencyKey,
                        authorization = callerAuthorization,
                    )
                }
        ) {
            is AccountAuthControlPlaneResult.Failure ->
                AssessmentPortalArtifactGatewayResult.Rejected(
                    status = forwarded.status,
                    body =
                        json.encodeToString(
                            ErrorResponse.serializer(),
                            ErrorResponse(error = forwarded.code, message = forwarded.message),
                        ),
                    contentType = ContentType.Application.Json.toString(),
                )
            is AccountAuthControlPlaneResult.Success -> {
                // upstream carries the control plane's numeric HTTP status and its raw body
                // string.
                val upstream = forwarded.value
                when {
                    // Checked before the range test, since 404 also lies outside 200..299 and
                    // would otherwise become a Rejected carrying the upstream body.
                    upstream.status == HttpStatusCode.NotFound.value -> AssessmentPortalArtifactGatewayResult.NotFound
                    // Any other non-2xx status, such as 409 or 500, is passed back with the
                    // upstream body unchanged.
                    upstream.status !in 200..299 ->
                        AssessmentPortalArtifactGatewayResult.Rejected(
                            status = upstream.status,
                            body = upstream.body,
                            contentType = null, // HttpResponseResult carries no content type; the route then answers JSON
                        )
                    else ->
                        try {
                            // A 2xx body must decode exactly as the DTO. With ignoreUnknownKeys
                            // off, an extra field fails just as a missing one does.
                            AssessmentPortalArtifactGatewayResult.Success(
                                json.decodeFromString(
                                    AssessmentPortalArtifactAuthorityDto.serializer(),
                                    upstream.body,
                                ),
                            )
                        } catch (ignored: SerializationException) {
                            // Malformed JSON or a missing required field ends here and yields the
                            // fixed 502 instead of the control plane's own status.
                            invalidAuthorityResponse()
                        } catch (ignored: IllegalArgumentException) {
                            // SerializationException is itself an IllegalArgumentException, so
                            // this branch catches the other IllegalArgumentException cases raised
                            // while decoding. The outcome is the same 502.
                            invalidAuthorityResponse()
                        }
                }
            }
        }

    // Prefix shared by all four paths, with ids inserted as given: tenant t1 and order o9 give
    // /tenants/t1/soren-service-orders/o9.
    private fun orderPath(
        tenantId: String,
        orderId: String,
    ): String = "/tenants/$tenantId/soren-service-orders/$orderId"

    // Unlike a pass-through rejection, this one sets a JSON content type because its body is
    // always an ErrorResponse built here.
    private fun invalidAuthorityResponse(): AssessmentPortalArtifactGatewayResult.Rejected =
        AssessmentPortalArtifactGatewayResult.Rejected(
            status = HttpStatusCode.BadGateway.value,
            body =
                json.encodeToString(
                    ErrorResponse.serializer(),
                    ErrorResponse(
                        error = "CONTROL_PLANE_RESPONSE_INVALID",
                        message = "Invalid service deliverable authority",
                    ),
                ),
            contentType = ContentType.Application.Json.toString(),
        )
}
