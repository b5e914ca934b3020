/*
 * Serves one skill's improvement proposals, taking the skill id from the call parameters and
 * passing it to the improvement service. Each exception caught here becomes an ErrorResponse with
 * its own code: a missing skill gives 404, conflicts give 409 and invalid arguments give 400.
 */
package app.host.skill

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ImprovementProposalDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.respondSkillProposals(improvementService: ImprovementService) {
    // An empty id is not null, so it passes this check and reaches the service.
    val id = call.parameters["id"]
    if (id == null) {
        // The status is set first because respond sends the status already on the response, which
        // otherwise stays 200.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse("VALIDATION", "id is required"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
        return
    }
    // Skill-specific catches come before the generic ones, so a skill exception that extends
    // IllegalArgumentException or IllegalStateException still gets its own code.
    try {
        val proposals = improvementService.proposalsForSkill(id)
        // The full generic type is passed because List::class alone does not carry the element
        // type the serializer needs.
        call.respond(
            proposals,
            TypeInfo(List::class, typeOf<List<ImprovementProposalDto>>()),
        )
    } catch (failure: SkillNotFoundException) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(
            ErrorResponse("NOT_FOUND", failure.message ?: "skill resource not found"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    } catch (failure: SkillVersionConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse("VERSION_CONFLICT", failure.message ?: "skill version changed"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    } catch (failure: SkillDraftConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse("DRAFT_CONFLICT", failure.message ?: "skill draft changed"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    } catch (failure: SkillStateConflictException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse("STATE_CONFLICT", failure.message ?: "skill state changed"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    } catch (failure: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse("VALIDATION", failure.message ?: "invalid skill action"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    } catch (failure: IllegalStateException) {
        // Any other IllegalStateException shares the STATE_CONFLICT code with
        // SkillStateConflictException.
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse("STATE_CONFLICT", failure.message ?: "skill action is not permitted"),
            TypeInfo(ErrorResponse::class, typeOf<ErrorResponse>()),
        )
    }
}
