/*
 * Handles a multipart artifact upload from end to end. It resolves the caller, requires a
 * multipart/form-data content type and a valid Idempotency-Key header, and optionally reads a
 * correlation id. It then parses the body, capped at the service's maxBytes. The parsed fields and
 * the header values form an AssessmentPortalArtifactUpload for the service, and each result
 * variant maps to an HTTP status and body. Each check runs in order, and any failure responds and
 * returns before the body is read or the service is called.
 */
package app.host.artifact

import app.host.HostRuntime
import app.host.account.assessmentPortalCallerAuthorization
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun io.ktor.server.routing.RoutingContext.handlePortalArtifactUpload(service: AssessmentPortalArtifactService) {
    val caller = assessmentPortalCallerAuthorization(call)
    // A null caller stops the handler only in hosted mode, and this return writes no response
    // itself. Outside hosted mode the upload continues with a null caller.
    if (caller == null && HostRuntime.hostedMode) return
    // Parameters after ';', such as the boundary, are dropped, so "Multipart/Form-Data;
    // boundary=x" passes. A missing header gives null, which fails the comparison and yields 415.
    val contentType = call.request.headers[HttpHeaders.ContentType]
        ?.substringBefore(';')
        ?.trim()
    if (!contentType.equals("multipart/form-data", ignoreCase = true)) {
        call.response.status(HttpStatusCode.UnsupportedMediaType)
        call.respond(ErrorResponse("VALIDATION_ERROR", "portal artifact uploads must use multipart/form-data"))
        return
    }
    // A key that isPortalArtifactIdempotencyKey rejects is treated the same as a missing header.
    val idempotencyKey = call.request.headers["Idempotency-Key"]?.trim()?.takeIf(::isPortalArtifactIdempotencyKey)
    if (idempotencyKey == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"))
        return
    }
    // An absent header means no correlation id. A present header that portalArtifactCorrelationId
    // turns into null ends the handler without a response written here.
    val correlationId = if (call.request.headers["X-Correlation-Id"] != null) {
        call.portalArtifactCorrelationId() ?: return
    } else null
    val payload = when (val result = call.readPortalArtifactMultipart(service.maxBytes)) {
        is PortalArtifactMultipartResult.Received -> result
        is PortalArtifactMultipartResult.Invalid -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION_ERROR", result.message))
            return
        }
        PortalArtifactMultipartResult.TooLarge -> {
            call.response.status(HttpStatusCode.PayloadTooLarge)
            call.respond(ErrorResponse("VALIDATION_ERROR", "upload exceeds size limit"))
            return
        }
    }
    val request = AssessmentPortalArtifactUpload(
        tenantId = payload.tenantId,
        idempotencyKey = idempotencyKey,
        correlationId = correlationId,
        fileName = payload.fileName,
        declaredMimeType = payload.declaredMimeType,
        confidentiality = payload.confidentiality,
        bytes = payload.bytes,
    )
    // The human principal is looked up only in hosted mode.
    val human = if (HostRuntime.hostedMode) securityPrincipal(call)?.human else null
    when (val result = service.upload(request, caller, human)) {
        is AssessmentPortalArtifactUploadResult.Registered -> {
            call.response.status(HttpStatusCode.Created)
            call.respond(result.artifact)
        }
        is AssessmentPortalArtifactUploadResult.Rejected -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse(result.code, result.message))
        }
        is AssessmentPortalArtifactUploadResult.Conflict -> {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("IDEMPOTENCY_CONFLICT", result.message))
        }
        is AssessmentPortalArtifactUploadResult.RemoteFailure -> call.respondPortalArtifactRemoteFailure(
            status = result.status,
            body = result.body,
            contentType = result.contentType,
        )
        is AssessmentPortalArtifactUploadResult.StorageFailure -> {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ErrorResponse("ARTIFACT_STORAGE_UNAVAILABLE", result.message))
        }
    }
}
