/*
 * Serves a service order's deliverable PDF to an assessment portal caller. The handler reads
 * caller authorization, tenant scope and order id from the call, asks the deliverable service for
 * the bytes, and maps each read result to one response: the PDF as an attachment, a 404, a
 * forwarded remote failure or a 503. In hosted mode, a call without caller authorization ends
 * before any of this.
 */
package app.host.artifact

import app.host.HostRuntime
import app.host.account.assessmentPortalCallerAuthorization
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal class AssessmentPortalArtifactRoute(
    private val deliverables: SorenServiceDeliverableArtifactService,
) {
    suspend operator fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // Outside hosted mode a missing caller authorization is passed on as null.
        val callerAuthorization = call.assessmentPortalCallerAuthorization()
            ?: if (HostRuntime.hostedMode) return else null
        // A null scope ends the handler without writing a response here.
        val scope = call.portalArtifactScope() ?: return
        val orderId = call.parameters["orderId"]
            ?.takeIf(::isPortalArtifactIdentifier)
        // A missing id and one rejected by isPortalArtifactIdentifier both get the same 404 as an
        // unknown order, and the service is never called.
        if (orderId == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "service order not found"))
            return
        }
        // Outside hosted mode the human is always null, even when a principal is present.
        val callerHuman = if (HostRuntime.hostedMode) call.securityPrincipal()?.human else null
        when (val result = deliverables.bytes(scope.tenantId, orderId, scope.correlationId, callerAuthorization, callerHuman)) {
            is AssessmentPortalArtifactReadResult.Found -> {
                // The file name goes, quoted and escaped where needed, into an attachment header,
                // which makes clients save the PDF rather than render it inline.
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition.Attachment
                        .withParameter(ContentDisposition.Parameters.FileName, result.value.artifact.fileName)
                        .toString(),
                )
                call.respondBytes(result.value.bytes, ContentType.Application.Pdf)
            }
            AssessmentPortalArtifactReadResult.NotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ErrorResponse("NOT_FOUND", "service deliverable not found"))
            }
            is AssessmentPortalArtifactReadResult.RemoteFailure -> call.respondPortalArtifactRemoteFailure(
                result.status,
                result.body,
                result.contentType,
            )
            is AssessmentPortalArtifactReadResult.StorageFailure -> {
                // Storage trouble becomes a 503 carrying the service's message, so it stays
                // distinct from a remote failure's status.
                call.response.status(HttpStatusCode.ServiceUnavailable)
                call.respond(ErrorResponse("ARTIFACT_STORAGE_UNAVAILABLE", result.message))
            }
        }
    }
}
