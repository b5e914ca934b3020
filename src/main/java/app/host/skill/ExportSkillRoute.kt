/*
 * Exports one skill by its id path parameter. It responds 400 when the id is absent, and otherwise
 * with the import/export service's result.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillExportDocument

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.exportSkill(importExportService: ImportExportService) {
    val id = call.parameters["id"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
        return
    }
    try {
        call.respond(importExportService.export(id))
    } catch (e: IllegalStateException) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", e.message ?: "skill not found"))
    }
}
