/*
 * Serves one portal artifact as a file download over HTTP. The handler resolves the caller
 * authorization, the tenant and correlation scope, and a validated artifact identifier from the
 * call, in that order. It then asks the service for the bytes and maps each read result to exactly
 * one response. A found artifact is sent as an attachment, absent or invalid identifiers get 404,
 * remote failures are relayed, and storage failures get 503.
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

suspend fun RoutingContext.assessmentPortalArtifactDownload(
    service: AssessmentPortalArtifactService,
) {
    // In hosted mode a missing caller authorization ends the request;
    // otherwise the download continues without one.
    val bearer =
        call.assessmentPortalCallerAuthorization()
            ?: run {
                if (HostRuntime.hostedMode) return
                null
            }
    // A null scope stops the handler here, and this function writes nothing further.
    val scope = call.portalArtifactScope() ?: return
    // A missing path parameter, or one rejected by isPortalArtifactIdentifier, gets the same 404
    // body as an unknown artifact.
    val artifactId =
        call.parameters["artifactId"]
            ?.takeIf(::isPortalArtifactIdentifier)
            ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(
                    ErrorResponse(
                        code = "NOT_FOUND",
                        message = "portal artifact not found",
                    ),
                )
                return
            }
    // The security principal's human is passed only in hosted mode; otherwise the service always
    // receives null for it.
    when (
        val result =
            service.bytes(
                tenantId = scope.tenantId,
                artifactId = artifactId,
                correlationId = scope.correlationId,
                bearer = bearer,
                human = if (HostRuntime.hostedMode) call.securityPrincipal()?.human else null,
            )
    ) {
        is AssessmentPortalArtifactReadResult.Found -> {
            val artifact = result.value.artifact
            // The Content-Disposition header has to be set before respondBytes, because sending
            // the body commits the response headers.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment
                    .withParameter(ContentDisposition.Parameters.FileName, artifact.fileName)
                    .toString(),
            )
            call.respondBytes(
                bytes = result.value.bytes,
                contentType = ContentType.parse(artifact.mimeType),
            )
        }
        AssessmentPortalArtifactReadResult.NotFound -> {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(
                ErrorResponse(
                    code = "NOT_FOUND",
                    message = "portal artifact not found",
                ),
            )
        }
        is AssessmentPortalArtifactReadResult.RemoteFailure -> {
            // The upstream status, body and content type are passed through as reported by the
            // service.
            call.respondPortalArtifactRemoteFailure(
                status = result.status,
                body = result.body,
                contentType = result.contentType,
            )
        }
        is AssessmentPortalArtifactReadResult.StorageFailure -> {
            // The service's message is copied into the 503 error body as given.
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
