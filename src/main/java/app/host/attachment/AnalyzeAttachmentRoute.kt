/*
 * Handles one analyze request by reading the path id and the required conversationId, receiving
 * the JSON body, checking that the body names the same attachment, and then turning the
 * AnalyzeResult from AttachmentService.analyze into an HTTP reply.
 */
package app.host.attachment

import app.shared.contracts.http.AnalyzeAttachmentRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Analyzes the attachment `{id}` of `?conversationId=`.
 * Completed → `{caption, isLocal, modelId, modelName}`; Unavailable → 200 `{status:UNAVAILABLE}`;
 * Failed or Rejected → 400 `{code:VALIDATION,...}`. The body's attachmentId must match the path.
 */
internal suspend fun RoutingContext.analyzeAttachmentRoute(svc: AttachmentService) {
    val attachmentId = call.parameters["id"]!!
    // The Elvis return ends the handler right after the 400, so a request without conversationId
    // never has its body read.
    val conversationId = call.request.queryParameters["conversationId"]
        ?: return call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "conversationId is required"))
    val req = call.receive<AnalyzeAttachmentRequest>()
    // For example, path id a1 with body attachmentId a2 gets a 400, and the service is never
    // called.
    if (req.attachmentId != attachmentId) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "attachmentId must match the request path"))
        return
    }
    // Failed and Rejected both give the same 400 shape, with the service's reason as the message,
    // while Unavailable still answers 200, so callers must check the status field.
    when (val out = svc.analyze(attachmentId, conversationId)) {
        is AttachmentService.AnalyzeResult.Completed ->
            call.respond(
                mapOf(
                    "caption" to out.caption,
                    "isLocal" to out.isLocal,
                    "modelId" to out.modelId,
                    "modelName" to out.modelName,
                )
            )
        is AttachmentService.AnalyzeResult.Unavailable -> call.respond(HttpStatusCode.OK, mapOf("status" to "UNAVAILABLE"))
        is AttachmentService.AnalyzeResult.Failed ->
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", out.reason))
        is AttachmentService.AnalyzeResult.Rejected ->
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", out.reason))
    }
}
