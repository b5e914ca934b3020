/*
 * Accepts a multipart attachment upload for a conversation and forwards it to
 * AttachmentService.upload, mapping the result to an HTTP response. It requires a conversationId
 * query parameter. It buffers only the first part in memory, under a byte cap chosen from that
 * part's file name and MIME type. It then disposes any further parts before calling the service.
 */
package app.host.attachment

import app.host.attachment.AttachmentService.UploadResult
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.ContentDisposition
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

import java.io.ByteArrayOutputStream

import kotlin.reflect.typeOf

class AttachmentUploadHandler(
    private val service: AttachmentService,
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val conversationId = call.request.queryParameters["conversationId"]
        if (conversationId == null) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
            return
        }
        // A missing body is thrown as CannotTransformContentToTypeException rather than answered
        // here, so its status depends on whatever handles that exception.
        val multipart = call.receiveNullable<MultiPartData>()
            ?: throw CannotTransformContentToTypeException(typeOf<MultiPartData>())

        var fileName: String? = null
        var declaredMimeType: String = "application/octet-stream"
        val bytes = ByteArrayOutputStream()
        var received = 0L

        // Only the first part is inspected; any further parts are drained further down.
        val part = multipart.readPart()
        if (part != null) {
            try {
                fileName = part.contentDisposition?.parameter(ContentDisposition.Parameters.FileName)
                declaredMimeType = part.contentType?.toString() ?: "application/octet-stream"
                val localGroundingTextCandidate =
                    AttachmentService.isLocalGroundingTextCandidate(fileName.orEmpty(), declaredMimeType)
                // The cap is fixed from the part headers before any bytes are read, so a local
                // grounding text candidate gets maxLocalTextBytes instead of maxBytes.
                val maximumBytes = if (localGroundingTextCandidate) service.maxLocalTextBytes else service.maxBytes

                // Only FileItem parts are streamed. For other part types the byte buffer stays
                // empty, and the later fileName check decides whether to continue.
                if (part is PartData.FileItem) {
                    val channel: ByteReadChannel = part.provider()
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        // A negative count from readAvailable marks the end of the channel.
                        if (read < 0) break
                        received += read
                        // The check runs before the chunk is written, so an overflowing chunk is
                        // never buffered. For example, with a 10-byte cap and two 8-byte reads,
                        // received reaches 16 and the 413 is sent with only 8 bytes stored.
                        if (received > maximumBytes) {
                            call.respond(
                                HttpStatusCode.PayloadTooLarge,
                                if (localGroundingTextCandidate) {
                                    ErrorResponse(
                                        "ATTACHMENT_TOO_LARGE_FOR_LOCAL_MODEL",
                                        "Attachment ${fileName ?: "file"} exceeds the 2 MiB local model grounding limit."
                                    )
                                } else {
                                    ErrorResponse("VALIDATION", "upload exceeds size limit")
                                }
                            )
                            return
                        }
                        bytes.write(buffer, 0, read)
                    }
                    // An error that closed the channel is rethrown, so a truncated file is not
                    // uploaded.
                    channel.closedCause?.let { throw it }
                }
            } finally {
                // Runs on the early 413 return and on exceptions as well as on success.
                part.dispose()
            }
        }

        // Also covers a request with no parts, where fileName was never set.
        if (fileName.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "file part is required"))
            return
        }

        while (true) {
            val remainingPart = multipart.readPart() ?: break
            remainingPart.dispose()
        }

        // The service's numeric statusCode becomes the response status through
        // HttpStatusCode.fromValue.
        when (val result = service.upload(conversationId, fileName, declaredMimeType, bytes.toByteArray())) {
            is UploadResult.Ready -> call.respond(result.attachment)
            is UploadResult.Rejected -> call.respond(
                HttpStatusCode.fromValue(result.statusCode),
                ErrorResponse(result.code, result.reason)
            )
        }
    }
}
