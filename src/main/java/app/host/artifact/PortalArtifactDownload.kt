/*
 * Serves a stored purchase-order document for the portal as a file download. The handler reads the
 * caller authorization, the artifact scope and the orderId path parameter in that order, stopping
 * early on a missing scope, an unusable id or, in hosted mode, a missing authorization. It then
 * asks the service for the document bytes. Each read result maps to one response: the bytes as an
 * attachment, a 404, a 503 carrying the storage message, or a relayed remote failure.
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

internal suspend fun RoutingContext.handlePortalArtifactDownload(
    service: AssessmentPortalArtifactService,
) {
    val callerAuthorization = assessmentPortalCallerAuthorization(call)
    // In hosted mode a missing caller authorization ends the request here.
    if (callerAuthorization == null && HostRuntime.hostedMode) return
    // A null scope ends the handler here, with no further response written by this function.
    val scope = call.portalArtifactScope() ?: return
    // An absent orderId and one rejected by isPortalArtifactIdentifier both get the same 404, and
    // the service is never called.
    val orderId = call.parameters["orderId"]?.takeIf(::isPortalArtifactIdentifier) ?: run {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse(code = "NOT_FOUND", message = "purchase order not found"))
        return
    }
    // Outside hosted mode the human is always null, and callerAuthorization may also reach the
    // service as null.
    val human = if (HostRuntime.hostedMode) securityPrincipal(call)?.human else null
    when (
        val result = service.purchaseOrderBytes(
            scope.tenantId,
            orderId,
            scope.correlationId,
            callerAuthorization,
            human,
        )
    ) {
        is AssessmentPortalArtifactReadResult.Found -> {
            val artifact = result.value.artifact
            // The file name is quoted and escaped where needed.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, artifact.fileName).toString(),
            )
            call.respondBytes(result.value.bytes, ContentType.parse(artifact.mimeType))
        }
        is AssessmentPortalArtifactReadResult.NotFound -> {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse(code = "NOT_FOUND", message = "purchase-order document not found"))
        }
        is AssessmentPortalArtifactReadResult.StorageFailure -> {
            // Storage failures answer 503 and pass the service's message to the client as it
            // stands.
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ErrorResponse(code = "ARTIFACT_STORAGE_UNAVAILABLE", message = result.message))
        }
        is AssessmentPortalArtifactReadResult.RemoteFailure -> call.respondPortalArtifactRemoteFailure(result.status, result.body, result.contentType)
    }
}
