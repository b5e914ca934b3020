/*
 * Handles a portal upload of a PDF deliverable for one service order. The caller, order id,
 * content type, Idempotency-Key header and optional correlation id are checked in that order, and
 * the first failure sends an error and ends the handler. The multipart body is then read within
 * deliverables.maxBytes, combined with the header values into one upload and passed to
 * deliverables.upload. Each result variant maps to its own HTTP status.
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

internal suspend fun RoutingContext.assessmentPortalArtifactPost(
    deliverables: SorenServiceDeliverableArtifactService,
) {
    // In hosted mode a missing authorization makes this handler return at once, with no response
    // of its own. Otherwise processing continues with a null authorization.
    val callerAuthorization = call.assessmentPortalCallerAuthorization() ?: if (HostRuntime.hostedMode) return else null
    // A missing or malformed order id gets the same not-found error as any other order lookup
    // failure.
    val orderId = call.parameters["orderId"]?.takeIf(::isPortalArtifactIdentifier) ?: run {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "service order not found"))
        return
    }
    // Parameters after ';', such as the boundary, are dropped so only the media type is compared.
    // A missing header gives null, which never equals the expected type.
    val contentType = call.request.headers[HttpHeaders.ContentType]
        ?.substringBefore(';')
        ?.trim()
    if (!contentType.equals("multipart/form-data", ignoreCase = true)) {
        call.respond(
            HttpStatusCode.UnsupportedMediaType,
            ErrorResponse("VALIDATION_ERROR", "PDF uploads must use multipart/form-data"),
        )
        return
    }
    val idempotencyKey = call.request.headers["Idempotency-Key"]
        ?.trim()
        ?.takeIf(::isPortalArtifactIdempotencyKey)
        ?: run {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("VALIDATION_ERROR", "Idempotency-Key header is required"),
            )
            return
        }
    // The helper runs only when the header exists, and a null from it ends the handler. With no
    // header, correlationId stays null.
    val correlationId = if (call.request.headers["X-Correlation-Id"] != null) {
        call.portalArtifactCorrelationId() ?: return
    } else {
        null
    }
    // Tenant, file name, declared MIME type and confidentiality come from the body, while the key
    // and correlation id come from headers.
    val upload = when (val parsed = call.readPortalArtifactMultipart(deliverables.maxBytes)) {
        is PortalArtifactMultipartResult.Invalid -> {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", parsed.message))
            return
        }
        PortalArtifactMultipartResult.TooLarge -> {
            call.respond(
                HttpStatusCode.PayloadTooLarge,
                ErrorResponse("VALIDATION_ERROR", "upload exceeds size limit"),
            )
            return
        }
        is PortalArtifactMultipartResult.Received -> AssessmentPortalArtifactUpload(
            tenantId = parsed.tenantId,
            idempotencyKey = idempotencyKey,
            correlationId = correlationId,
            fileName = parsed.fileName,
            declaredMimeType = parsed.declaredMimeType,
            confidentiality = parsed.confidentiality,
            bytes = parsed.bytes,
        )
    }
    // The uploader is recorded only in hosted mode, and only when a principal is present.
    val uploadedByHumanId = if (HostRuntime.hostedMode) call.securityPrincipal()?.human else null
    // Rejected keeps the service's own error code. RemoteFailure relays the upstream status, body
    // and content type unchanged.
    when (val result = deliverables.upload(orderId, upload, callerAuthorization, uploadedByHumanId)) {
        is AssessmentPortalArtifactUploadResult.Registered -> call.respond(HttpStatusCode.Created, result.artifact)
        is AssessmentPortalArtifactUploadResult.Rejected -> call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(result.code, result.message),
        )
        is AssessmentPortalArtifactUploadResult.Conflict -> call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("IDEMPOTENCY_CONFLICT", result.message),
        )
        is AssessmentPortalArtifactUploadResult.RemoteFailure -> call.respondPortalArtifactRemoteFailure(
            status = result.status,
            body = result.body,
            contentType = result.contentType,
        )
        is AssessmentPortalArtifactUploadResult.StorageFailure -> call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("ARTIFACT_STORAGE_UNAVAILABLE", result.message),
        )
    }
}
