/*
 * Factory functions that each take a service and return a suspend lambda with a RoutingContext
 * receiver. The lambda holds that service for the life of the route. Most lambdas forward straight
 * to a same-module function, passing the service. Four factories (getSkill, deprecateSkill,
 * evaluateSkill, listObservations) build a handler object once, when the factory runs, and every
 * request then goes through that single instance. The skill, improvement and import/export
 * services are the only dependencies passed in.
 */
package app.host.skill

import io.ktor.server.routing.RoutingContext

// The request handlers skillRoutes mounts, each bound to its service once at setup.

internal typealias SkillHandler = suspend RoutingContext.() -> Unit

/**
 * The detail handler is constructed here, outside the returned lambda, so one instance serves
 * every request the route receives.
 */
internal fun getSkill(skillService: SkillService): SkillHandler {
    val handler = SkillDetailHandler(skillService)
    return { handler.handle(this) }
}

/**
 * The explicit this receiver makes the call resolve to a RoutingContext extension named
 * createSkill rather than to this same-named factory. The same pattern is used for publish,
 * retire, rollback, upgrade and export.
 */
internal fun createSkill(skillService: SkillService): SkillHandler = { this.createSkill(skillService) }

internal fun updateSkill(skillService: SkillService): SkillHandler = { patchSkillRoute(skillService) }

internal fun saveDraft(skillService: SkillService): SkillHandler = { handleSaveDraft(skillService) }

internal fun submitForReview(skillService: SkillService): SkillHandler = { submitSkillForReview(skillService) }

internal fun publishSkill(skillService: SkillService): SkillHandler = { this.publishSkill(skillService) }

internal fun deprecateSkill(skillService: SkillService): SkillHandler {
    val handler = DeprecateSkillHandler(skillService)
    // The handler is called with function-call syntax, so DeprecateSkillHandler is invoked through
    // its invoke operator with the routing context as the argument.
    return { handler(this) }
}

internal fun retireSkill(skillService: SkillService): SkillHandler = { this.retireSkill(skillService) }

internal fun listVersions(skillService: SkillService): SkillHandler = { respondSkillVersions(skillService) }

internal fun getVersion(skillService: SkillService): SkillHandler = { respondSkillVersion(skillService) }

internal fun listAssignments(skillService: SkillService): SkillHandler = { respondSkillAssignments(skillService) }

internal fun createAssignment(skillService: SkillService): SkillHandler = { assignSkill(skillService) }

internal fun deleteAssignment(skillService: SkillService): SkillHandler = { unassignSkill(skillService) }

internal fun upgradeAssignment(skillService: SkillService): SkillHandler = { this.upgradeAssignment(skillService) }

internal fun checkCompatibility(skillService: SkillService): SkillHandler = { compatibility(skillService) }

internal fun listAgentAssignments(skillService: SkillService): SkillHandler = { agentAssignmentsRoute(skillService) }

internal fun testSkill(skillService: SkillService): SkillHandler = { testSkillRoute(skillService) }

/**
 * Like the detail and deprecate factories, the evaluation handler is built once and shared across
 * requests.
 */
internal fun evaluateSkill(skillService: SkillService): SkillHandler {
    val handler = EvaluationRunHandler(skillService)
    return { handler.handle(this) }
}

internal fun rollbackSkill(skillService: SkillService): SkillHandler = { this.rollbackSkill(skillService) }

internal fun resolutionPreview(skillService: SkillService): SkillHandler = { resolutionPreviewSkill(skillService) }

/**
 * The observation listing is served by a handler object built with the improvement service, not
 * the skill service.
 */
internal fun listObservations(improvementService: ImprovementService): SkillHandler {
    val handler = SkillActionRouteHandler(improvementService)
    return { handler.handle(this) }
}

internal fun createObservation(improvementService: ImprovementService): SkillHandler = { handleCreateObservation(improvementService) }

internal fun updateObservation(improvementService: ImprovementService): SkillHandler = { updateObservationStateRoute(improvementService) }

internal fun listProposals(improvementService: ImprovementService): SkillHandler = { respondSkillProposals(improvementService) }

internal fun createProposal(improvementService: ImprovementService): SkillHandler = { createProposalRoute(improvementService) }

internal fun updateProposal(improvementService: ImprovementService): SkillHandler = { updateProposalState(improvementService) }

/**
 * Here the routing context is passed as an explicit first argument rather than as the receiver.
 */
internal fun approveProposal(improvementService: ImprovementService): SkillHandler = { handleApproveProposal(this, improvementService) }

internal fun rejectProposal(improvementService: ImprovementService): SkillHandler = { rejectProposalRoute(improvementService) }

/**
 * The export and import factories are the only ones built on the import/export service.
 */
internal fun exportSkill(importExportService: ImportExportService): SkillHandler = { this.exportSkill(importExportService) }

internal fun importSkills(importExportService: ImportExportService): SkillHandler = { importSkill(importExportService) }
