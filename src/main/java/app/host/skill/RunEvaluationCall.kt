package app.host.skill

import app.shared.contracts.http.EvaluationRunRequest
import app.shared.contracts.http.EvaluationRunResponse

/** Runs the evaluation described by the request through the skill service. */
internal suspend fun io.ktor.server.routing.RoutingContext.handleRunEvaluation(
    skillService: SkillService,
    req: EvaluationRunRequest,
): EvaluationRunResponse = skillService.runEvaluation(req)
