/*
 * Replies with a single version of a skill, requiring both skillId and versionId path parameters;
 * either one missing gives 400 before any lookup happens.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SkillDetailDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondSkillVersion(skillService: SkillService) {
    val skillId = call.parameters["skillId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "skillId is required"))
        return
    }
    val versionId = call.parameters["versionId"] ?: run {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "versionId is required"))
        return
    }

    val skill: SkillDetailDto? = skillService.detail(skillId)
    // Only the current published and draft versions are searched, published first, so a version id
    // listed solely in the skill's versions still resolves to null here.
    val version = when {
        skill == null -> null
        skill.currentPublishedVersion?.id == versionId -> skill.currentPublishedVersion
        skill.draftVersion?.id == versionId -> skill.draftVersion
        else -> null
    }

    // An unknown skill and an unknown version both end here with the same 404 message.
    if (version == null) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", "version not found"))
        return
    }
    call.respond(version)
}
