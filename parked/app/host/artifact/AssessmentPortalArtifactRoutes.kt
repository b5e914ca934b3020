package app.host.artifact

import app.host.HostRuntime
import app.host.account.assessmentPortalCallerAuthorization
import app.host.security.securityPrincipal
import app.shared.contracts.http.AssessmentPortalArtifactsResponseDto
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleAssessmentPortalArtifacts(
    service: AssessmentPortalArtifactService,
) {
    // Outside hosted mode a missing caller authorization is allowed through and passed to the
    // service as null; in hosted mode a null result stops the handler here.
    val callerAuthorization = call.assessmentPortalCallerAuthorization()
    if (callerAuthorization == null && HostRuntime.hostedMode) return
    // A null scope also ends the handler without a response from this function.
    val scope = portalArtifactScope(call) ?: return
    // The human principal is only looked up in hosted mode, so the service always receives null
    // otherwise.
    val human = if (HostRuntime.hostedMode) call.securityPrincipal()?.human else null
    when (
        val result = service.list(
            tenantId = scope.tenantId,
            correlationId = scope.correlationId,
            callerAuthorization = callerAuthorization,
            human = human,
        )
    ) {
        is AssessmentPortalArtifactReadResult.Found ->
            call.respond(AssessmentPortalArtifactsResponseDto(result.value))
        AssessmentPortalArtifactReadResult.NotFound -> {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "portal artifacts not found"))
        }
        is AssessmentPortalArtifactReadResult.RemoteFailure ->
            call.respondPortalArtifactRemoteFailure(result.status, result.body, result.contentType)
        is AssessmentPortalArtifactReadResult.StorageFailure -> {
            // Storage failures map to 503 and pass the service's message through as the error
            // text.
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(
                ErrorResponse(
                    code = "ARTIFACT_STORAGE_UNAVAILABLE",
                    message = result.message,
                ),
            )
        }
    }
}
