/*
 * Serves tenant-scoped portal artifact HTTP routes: listing, upload, and byte downloads, plus
 * service-order deliverable routes that are mounted only when a deliverable service is present.
 * The helpers check the `tenantId` query parameter and the optional `X-Correlation-Id` header
 * before any service call. When a check fails, the helper writes a 400 itself and returns null, so
 * each caller must stop as soon as it gets null. Listing results become HTTP responses: the DTO on
 * success, 404, a relayed remote failure, or 503 for storage failure. The multipart reader keeps
 * the single file part in memory, up to a byte limit.
 */
package app.host.artifact

import app.host.HostRuntime
import app.host.account.assessmentPortalCallerAuthorization
import app.host.security.securityPrincipal
import app.shared.contracts.http.AssessmentPortalArtifactsResponseDto
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.handleAssessmentPortalArtifacts(
    service: AssessmentPortalArtifactService,
) {
    val callerAuthorization = call.assessmentPortalCallerAuthorization()
    // In hosted mode a null authorization ends the handler here without this function writing
    // anything. Outside hosted mode the listing goes ahead with a null authorization.
    if (callerAuthorization == null && HostRuntime.hostedMode) return
    val scope = call.portalArtifactScope() ?: return
    // The human principal is looked up only in hosted mode; otherwise the service always gets
    // null.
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
        // `NotFound` is matched without `is`, so it is a single object case rather than a type
        // check.
        AssessmentPortalArtifactReadResult.NotFound -> {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "portal artifacts not found"))
        }
        is AssessmentPortalArtifactReadResult.RemoteFailure ->
            call.respondPortalArtifactRemoteFailure(result.status, result.body, result.contentType)
        is AssessmentPortalArtifactReadResult.StorageFailure -> {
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

/**
 * Tenant-scoped artifact routes under `/api/portal/artifacts`.
 *
 * The service-order deliverable routes are mounted only when a deliverable
 * service is supplied.
 */
fun Routing.assessmentPortalArtifactRoutes(
    service: AssessmentPortalArtifactService,
    deliverables: SorenServiceDeliverableArtifactService? = null,
) {
    route("/api/portal/artifacts") {
        // The deliverable routes are registered only when `deliverables` is non-null, and they are
        // added before the generic artifact routes.
        deliverables?.let { serviceDeliverables ->
            val deliverableBytes = AssessmentPortalArtifactRoute(serviceDeliverables)
            post("/soren-service-orders/{orderId}/deliverable") { assessmentPortalArtifactPost(serviceDeliverables) }
            get("/soren-service-orders/{orderId}/deliverable/bytes") { deliverableBytes(this) }
        }
        post { handlePortalArtifactUpload(service) }
        get { handleAssessmentPortalArtifacts(service) }
        get("/{artifactId}/bytes") { assessmentPortalArtifactDownload(service) }
        get("/purchase-orders/{orderId}/bytes") { handlePortalArtifactDownload(service) }
    }
}

internal suspend fun ApplicationCall.respondPortalArtifactRemoteFailure(status: Int, body: String, contentType: String?) {
    // Codes outside 100..599 become 503, so a relayed status of 0 or 700 is answered as
    // ServiceUnavailable.
    val responseStatus = if (status in 100..599) {
        HttpStatusCode.fromValue(status) ?: HttpStatusCode.ServiceUnavailable
    } else {
        HttpStatusCode.ServiceUnavailable
    }
    respondText(
        body,
        contentType?.let {
            // A null content type, or one whose parse throws IllegalArgumentException, falls back
            // to JSON; the body text is sent unchanged either way.
            try {
                ContentType.parse(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        } ?: ContentType.Application.Json,
        responseStatus,
    )
}

internal suspend fun ApplicationCall.portalArtifactScope(): PortalArtifactScope? {
    // A malformed tenantId is treated like a missing one, so `tenant/1` gets the same "required"
    // 400 as no parameter at all.
    val tenantId = request.queryParameters["tenantId"]?.takeIf(::isPortalArtifactIdentifier)
    if (tenantId == null) {
        respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "tenantId query parameter is required"),
        )
        return null
    }
    // The correlation id is optional; when present it must be valid.
    val correlationId = if (request.headers["X-Correlation-Id"] == null) {
        null
    } else {
        // When the header is present but invalid, the helper has already sent a 400, so null here
        // ends scope resolution.
        portalArtifactCorrelationId() ?: return null
    }
    return PortalArtifactScope(tenantId = tenantId, correlationId = correlationId)
}

internal suspend fun ApplicationCall.portalArtifactCorrelationId(): String? {
    val raw = request.headers["X-Correlation-Id"] ?: return null
    val value = raw.trim()
    // The trimmed value must be 1 to 200 characters with no control characters below space and no
    // DEL. For example, `"  abc  "` becomes `"abc"`, while a whitespace-only header trims to empty
    // and is rejected.
    if (value.isEmpty() || value.length > 200 || value.any { it < ' ' || it == '\u007F' }) {
        respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION_ERROR", "X-Correlation-Id header is invalid"),
        )
        return null
    }
    return value
}

internal suspend fun ApplicationCall.readPortalArtifactMultipart(maxBytes: Long): PortalArtifactMultipartResult {
    // A null body throws instead of returning Invalid, so the failure surfaces through the
    // exception path.
    val multipart = receiveNullable<MultiPartData>()
        ?: throw CannotTransformContentToTypeException(typeOf<MultiPartData>())
    var tenantId: String? = null
    var confidentiality: String? = null
    var fileName: String? = null
    var declaredMimeType: String? = null
    var bytes: ByteArray? = null
    // Only the most recent problem is kept. Parsing still reads every remaining part so that each
    // one gets disposed.
    var invalid: String? = null
    while (true) {
        val part = multipart.readPart() ?: break
        try {
            when (part) {
                is PartData.FormItem -> when (part.name) {
                    "tenantId" -> if (tenantId != null) {
                        invalid = "tenantId may be supplied only once"
                    } else {
                        tenantId = part.value.trim()
                    }
                    "confidentiality" -> if (confidentiality != null) {
                        invalid = "confidentiality may be supplied only once"
                    } else {
                        confidentiality = part.value.trim()
                    }
                    else -> invalid = "unexpected multipart field"
                }
                is PartData.FileItem -> {
                    if (part.name != "file" || bytes != null) {
                        invalid = "exactly one file part is required"
                        // The `continue` happens inside `try`, so `finally` still disposes the
                        // skipped file part.
                        continue
                    }
                    fileName = part.contentDisposition?.parameter(ContentDisposition.Parameters.FileName)
                    declaredMimeType = part.contentType?.toString()
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    var total = 0L
                    val input = part.provider()
                    while (true) {
                        val read = input.readAvailable(buffer, 0, buffer.size)
                        // A read of zero or fewer bytes counts as end of stream.
                        if (read <= 0) break
                        total += read
                        // The limit is checked after each chunk. With maxBytes 10000, reads of
                        // 8192 and then 8192 bring the total to 16384 and return TooLarge. The
                        // finally block disposes this part, and any later parts are left unread.
                        if (total > maxBytes) return PortalArtifactMultipartResult.TooLarge
                        output.write(buffer, 0, read)
                    }
                    bytes = output.toByteArray()
                }
                else -> invalid = "unexpected multipart part"
            }
        } finally {
            part.dispose()
        }
    }
    val parsedInvalid = invalid
    // A recorded field error wins over missing-field checks, so a duplicate tenantId is reported
    // as such even when the file is absent.
    if (parsedInvalid != null) return PortalArtifactMultipartResult.Invalid(parsedInvalid)
    val parsedTenant = tenantId
    val parsedConfidentiality = confidentiality
    val parsedBytes = bytes
    // A blank filename or content type counts as missing. A zero-length file is still accepted
    // because its byte array is non-null.
    if (
        parsedTenant == null ||
        parsedConfidentiality == null ||
        fileName.isNullOrBlank() ||
        declaredMimeType.isNullOrBlank() ||
        parsedBytes == null
    ) {
        return PortalArtifactMultipartResult.Invalid("tenantId, confidentiality and file are required")
    }
    return PortalArtifactMultipartResult.Received(
        parsedTenant,
        parsedConfidentiality,
        fileName,
        declaredMimeType,
        parsedBytes,
    )
}

/**
 * The value must start with a letter or digit, then have up to 254 more of letters, digits, `.`,
 * `_`, `:` or `-`. For example, `acme-01` passes and `-acme` fails.
 */
internal fun isPortalArtifactIdentifier(value: String): Boolean =
    value.length <= 255 && PORTAL_ARTIFACT_IDENTIFIER.matches(value)

/**
 * Idempotency keys follow the correlation-id rules (non-blank, at most 200 characters, no control
 * characters or DEL) but are not trimmed here.
 */
internal fun isPortalArtifactIdempotencyKey(value: String): Boolean =
    value.isNotBlank() && value.length <= 200 && value.none { it < ' ' || it == '\u007F' }

private val PORTAL_ARTIFACT_IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,254}")
