/*
 * Serves an attachment's stored bytes, scoped to a conversation given as a query parameter. The
 * service's record must exist before any bytes are read, because it supplies the MIME type and
 * file name used in the response. Failures while reading become distinct errors: integrity
 * problems give 409, missing bytes give 404 and other I/O errors give 503.
 */
package app.host.attachment

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.io.IOException
import java.nio.file.NoSuchFileException
import kotlin.text.Charsets

suspend fun RoutingContext.attachmentContent(service: AttachmentService) {
    // The route path must declare an id segment, or this throws.
    val id = call.parameters["id"]!!
    val conversationId = call.queryParameters["conversationId"]
    if (conversationId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
        return
    }
    // Looking up the record first means an unknown attachment gets 404 without touching storage.
    val a = service.get(id, conversationId) ?: run {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "attachment not found"))
        return
    }

    val bytes = try {
        // A null result means the record exists but its bytes are absent, which is also reported
        // as 404.
        service.readVerifiedBytes(id, conversationId) ?: run {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "attachment bytes not found"))
            return
        }
    } catch (failure: AttachmentContentException) {
        return call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse("CONTENT_INTEGRITY", failure.message ?: "attachment content is invalid"),
        )
    } catch (_: NoSuchFileException) {
        // NoSuchFileException is an IOException, so this clause must come before the general one,
        // or a missing file would be reported as 503.
        return call.respond(
            HttpStatusCode.NotFound,
            ErrorResponse("NOT_FOUND", "attachment bytes not found"),
        )
    } catch (_: IOException) {
        return call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("ATTACHMENT_UNAVAILABLE", "attachment bytes could not be read"),
        )
    }

    val mime = a.mimeType
    call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Inline.withParameter(ContentDisposition.Parameters.FileName, a.fileName).toString(),
    )
    call.response.header("X-Content-Type-Options", "nosniff")
    // The sandbox policy restricts what the content can do if a browser opens it directly.
    call.response.header("Content-Security-Policy", "sandbox")
    // Text and JSON content is served with an explicit UTF-8 charset.
    val contentType = when {
        // For example, "text/plain" becomes "text/plain; charset=UTF-8", while "image/png" is left
        // unchanged.
        mime.startsWith("text/") || mime == "application/json" -> ContentType.parse(mime).withCharset(Charsets.UTF_8)
        else -> ContentType.parse(mime)
    }
    call.respondBytes(bytes, contentType = contentType)
}
