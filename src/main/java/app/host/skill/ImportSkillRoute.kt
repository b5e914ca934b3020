/*
 * Imports a skill from the decoded request body and responds with the import/export service's
 * result, mapping its IllegalArgumentException to a 400 VALIDATION error.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillImportRequest
import app.shared.contracts.http.SkillImportResult

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.importSkill(importExportService: ImportExportService) {
    val req = call.receive<SkillImportRequest>()
    // A blank or whitespace-only idempotency key is refused with 400 before the import service is
    // ever called.
    if (req.idempotencyKey.isBlank()) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "idempotencyKey is required"))
        return
    }
    try {
        call.respond(importExportService.import_(req))
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", e.message ?: "invalid import"))
    }
}
