/*
 * Exposes the chat-document operations of ChatDocumentService as HTTP endpoints under /api. Each
 * handler reads the {id} path parameter where the path has one, deserializes the request body
 * where needed, and calls the matching service method. A ServiceResult.Ok is sent back as its
 * value. A Failure gets a status from toStatus() and then a body from toErrorResponse(). The
 * export endpoint reuses service.get and streams the document body as a downloadable text or
 * Markdown file instead of a serialized object.
 */
package app.host.document

import app.host.conversation.ServiceResult
import app.host.conversation.toErrorResponse
import app.host.conversation.toStatus
import app.shared.contracts.http.ChatDocumentFormat
import app.shared.contracts.http.PreviewChatDocumentRequest
import app.shared.contracts.http.ReviseChatDocumentRequest
import app.shared.contracts.http.SaveChatDocumentRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The returned Route is the /api subtree, so every path below is relative to /api.
 */
fun Routing.chatDocumentRoutes(service: ChatDocumentService): Route = route("/api") {
    post("/conversations/{id}/documents/preview") {
        // The `!!` relies on the {id} segment in the template, because the route only matches when
        // that segment is present.
        val id = call.parameters["id"]!!
        val request = call.receive<PreviewChatDocumentRequest>()
        when (val result = service.preview(id, request)) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                // The status must be set before respond, or the error body would go out with the
                // default 200.
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    // Posting to the conversation's document collection goes to service.save.
    post("/conversations/{id}/documents") {
        val id = call.parameters["id"]!!
        val request = call.receive<SaveChatDocumentRequest>()
        when (val result = service.save(id, request)) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    get("/documents") {
        // Listing takes no parameters or body and uses the same Ok/Failure mapping as the other
        // routes.
        when (val result = service.list()) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    get("/documents/{id}") {
        val id = call.parameters["id"]!!
        when (val result = service.get(id)) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    get("/documents/{id}/revisions") {
        val id = call.parameters["id"]!!
        when (val result = service.revisions(id)) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    // A POST to revisions sends the body to service.revise, while the GET above only reads the
    // revision list.
    post("/documents/{id}/revisions") {
        val id = call.parameters["id"]!!
        val request = call.receive<ReviseChatDocumentRequest>()
        when (val result = service.revise(id, request)) {
            is ServiceResult.Ok -> call.respond(result.value)
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
        }
    }
    get("/documents/{id}/export") {
        val id = call.parameters["id"]!!
        // Export fetches the stored document through the same service.get call as the plain GET.
        when (val result = service.get(id)) {
            is ServiceResult.Failure -> {
                call.response.status(result.toStatus())
                call.respond(result.toErrorResponse())
            }
            is ServiceResult.Ok -> {
                val document = result.value
                // Any format other than MARKDOWN is exported as .txt.
                val extension = if (document.format == ChatDocumentFormat.MARKDOWN) "md" else "txt"
                // Keep only filename-safe characters, capped at 80, with a fallback for blank titles
                val fileName = document.title.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "chat-document" }
                // The regex strips quote characters, so the title cannot close the quoted filename
                // early.
                call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$fileName.$extension\"")
                // nosniff tells browsers to use the declared MIME type rather than guess one from
                // the content.
                call.response.header("X-Content-Type-Options", "nosniff")
                val mime = if (document.format == ChatDocumentFormat.MARKDOWN) "text/markdown" else "text/plain"
                // The body is encoded as UTF-8 so the bytes match the charset declared in the
                // Content-Type.
                call.respondBytes(
                    bytes = document.body.toByteArray(Charsets.UTF_8),
                    contentType = ContentType.parse("$mime; charset=utf-8")
                )
            }
        }
    }
}
