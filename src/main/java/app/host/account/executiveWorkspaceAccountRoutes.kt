/*
 * Registers every route under tenants/{id} for the Calder, Ezra, Aria, Rhys, Juno and Orion
 * workspaces and the shared executives endpoints, plus a pass-through for soren and axiom. A
 * handler first pulls path parameters (param), the query data mode (mode) and the typed JSON body
 * (withBody), each of which answers 400 itself and ends the handler on failure. It then calls
 * portal or portalRaw. These check the tenant id, run the identity-header check, resolve the
 * hosted caller where a bearer applies, call the coordinator, and turn Success into a response and
 * Failure into respondControlPlaneFailure. Because the body and parameters are parsed first, a
 * malformed request gets its 400 before the tenant or header checks run.
 */
package app.host.account

import app.host.commercial.AriaCommissionExecutiveRequest
import app.host.commercial.AriaCreateCampaignRequest
import app.host.commercial.AriaCreateExperimentRequest
import app.host.commercial.AriaEvaluateExperimentRequest
import app.host.commercial.AriaMemoryQueryRequest
import app.host.commercial.AriaRecordLeadEventRequest
import app.host.commercial.AriaRecordSpendRequest
import app.host.commercial.AriaUpdateFounderControlsRequest
import app.host.commercial.AriaUpdateLandingPageRecommendationRequest
import app.host.commercial.CalderBoardPackGenerateRequest
import app.host.commercial.CalderImportPreviewRequest
import app.host.commercial.CalderManualAdjustmentRequest
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderScenarioSaveRequestDto
import app.host.commercial.CalderXeroOAuthCallbackRequestDto
import app.host.commercial.CalderXeroOAuthStartRequestDto
import app.host.commercial.CalderXeroRefreshForecastRequestDto
import app.host.commercial.CalderXeroScheduleConfigRequestDto
import app.host.commercial.CalderXeroSelectOrganisationRequestDto
import app.host.commercial.CalderXeroSyncRequestDto
import app.host.commercial.CoordinateCampaignRequest
import app.host.commercial.CreateCommonHandoffRequest
import app.host.commercial.EzraApprovePostRequest
import app.host.commercial.EzraAuditDraftRequest
import app.host.commercial.EzraCreateBriefRequest
import app.host.commercial.EzraGeneratePostRequest
import app.host.commercial.EzraPublishPostRequest
import app.host.commercial.EzraRecordMetricsRequest
import app.host.commercial.EzraUpdateGuidelinesRequest
import app.host.commercial.JunoConsultRequest
import app.host.commercial.JunoCreateHandoffRequest
import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRecordInteractionRequest
import app.host.commercial.JunoToolInvocationRequest
import app.host.commercial.JunoUpdateRelationshipGovernanceRequest
import app.host.commercial.JunoUpsertRelationshipRequest
import app.host.commercial.MemoryCoherenceQueryRequest
import app.host.commercial.OrionConsultRequest
import app.host.commercial.OrionCreateHandoffRequest
import app.host.commercial.OrionDataMode
import app.host.commercial.OrionRecordClaimRequest
import app.host.commercial.OrionRegisterSourceRequest
import app.host.commercial.OrionRunBoundedResearchRequest
import app.host.commercial.OrionToolInvocationRequest
import app.host.commercial.RhysAdvanceStageRequest
import app.host.commercial.RhysCommissionPartnerExecutiveRequest
import app.host.commercial.RhysConsultRequest
import app.host.commercial.RhysCreateAccountRequest
import app.host.commercial.RhysCreateLeadRequest
import app.host.commercial.RhysCreateOpportunityRequest
import app.host.commercial.RhysCreateProposalRequest
import app.host.commercial.RhysCreateStakeholderRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysDecideApprovalRequest
import app.host.commercial.RhysDraftProposalRequest
import app.host.commercial.RhysMemoryQueryRequest
import app.host.commercial.RhysQualifyOpportunityRequest
import app.host.commercial.RhysRecordWinLossLearningRequest
import app.host.commercial.RhysToolInvocationRequest
import app.host.commercial.RhysTransitionStageRequest
import app.host.commercial.RhysUpdateActionStatusRequest
import app.host.commercial.RhysUpdateProposalStatusRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The tenant-scoped executive workspace routes (`tenants/{id}/<executive>/...`). Every call first
 * refuses caller-supplied tenant or actor identity, then acts as the hosted caller (its own bearer)
 * or the signed-in desktop account; the executive portal authorisation happens in the coordinator.
 */
fun Route.executiveWorkspaceAccountRoutes(coordinator: AccountAuthCoordinator) {
    // The path parameter is named id, and portalRaw reads it by that name as the tenant id for
    // every nested route.
    route("tenants/{id}") {
        // Each helper adds its own path segments beneath tenants/{id}, for example
        // tenants/{id}/calder/workspace.
        calderRoutes(coordinator)
        // Adds two sibling segments, ezra and aria, rather than one.
        growthRoutes(coordinator)
        // Rhys and Juno routes pass strictActor = false, while Calder, Ezra, Aria, Orion, the
        // executives routes and soren/axiom keep the default of true.
        rhysRoutes(coordinator)
        junoRoutes(coordinator)
        orionRoutes(coordinator)
        // Shared endpoints that do not belong to a single executive. They all use the default
        // strict header check.
        route("executives") {
            get("operating-system") { portal(coordinator) { t, h -> coordinator.loadExecutiveOperatingSystemSnapshot(t, hostedCaller = h) } }
            // withBody wraps portal, so the request body is decoded before the tenant id or any
            // identity header is looked at.
            post("handoffs") { withBody<CreateCommonHandoffRequest> { b -> portal(coordinator) { t, h -> coordinator.createExecutiveCommonHandoff(t, b, hostedCaller = h) } } }
            // Same order as the handoffs route: body decode, then the portal prelude, then the
            // coordinator query.
            post("memory-coherence/query") { withBody<MemoryCoherenceQueryRequest> { b -> portal(coordinator) { t, h -> coordinator.queryExecutiveMemoryCoherence(t, b, hostedCaller = h) } } }
            get("collaboration") { portal(coordinator) { t, h -> coordinator.loadExecutiveCollaborationState(t, hostedCaller = h) } }
            // Only the calder-acquisition campaign is routed here. Any other campaign path under
            // executives has no handler in this function.
            post("campaigns/calder-acquisition") { withBody<CoordinateCampaignRequest> { b -> portal(coordinator) { t, h -> coordinator.coordinateCalderAcquisitionCampaign(t, b, hostedCaller = h) } } }
        }
        // The loop body runs once per name. Kotlin gives each iteration its own executive value,
        // so each registered handler captures its own name and not the last one.
        for (executive in listOf("soren", "axiom")) {
            // {tail...} captures the rest of the path, however many segments, for sorenOrAxiom to
            // forward as its sub-path.
            route("$executive/{tail...}") {
                // Only GET and POST are registered, and the method goes on as a plain string,
                // which sorenOrAxiom also uses to decide whether to read a body.
                get { sorenOrAxiom(coordinator, executive, "GET") }
                post { sorenOrAxiom(coordinator, executive, "POST") }
            }
        }
    }
}

/**
 * Every Calder route keeps the default strict header check.
 */
private fun Route.calderRoutes(coordinator: AccountAuthCoordinator) = route("calder") {
    get("workspace") { portal(coordinator) { t, h -> coordinator.loadCalderWorkspace(t, hostedCaller = h) } }
    put("context") { withBody<CalderPortalService.CalderFinancialContextDto> { b -> portal(coordinator) { t, h -> coordinator.saveCalderContext(t, b, hostedCaller = h) } } }
    post("analyses") { withBody<CalderPortalService.CalderSaveAnalysisRequestDto> { b -> portal(coordinator) { t, h -> coordinator.runAndSaveCalderAnalysis(t, b, hostedCaller = h) } } }
    get("analyses/{analysisId}") { val a = param("analysisId") ?: return@get; portal(coordinator) { t, h -> coordinator.loadCalderAnalysisSnapshot(t, a, hostedCaller = h) } }
    post("imports/preview") { withBody<CalderImportPreviewRequest> { b -> portal(coordinator) { t, h -> coordinator.previewCalderImport(t, b, hostedCaller = h) } } }
    post("imports") { withBody<CalderImportPreviewRequest> { b -> portal(coordinator) { t, h -> coordinator.commitCalderImport(t, b, hostedCaller = h) } } }
    // A reversal needs both a path id and a non-blank reason. The id is checked first, so a
    // missing id is reported even when the body is also bad.
    post("imports/{importId}/reverse") {
        val importId = param("importId") ?: return@post
        // The body is read as a raw JsonObject, not a typed DTO, so only the reason field is
        // looked at and any other fields are ignored.
        withBody<JsonObject> { b ->
            val reason = b.text("reason")?.takeIf { it.isNotBlank() } ?: return@withBody call.badRequest("reason is required")
            // The trimmed reason is not used. The reason goes on exactly as sent, including any
            // surrounding spaces.
            portal(coordinator) { t, h -> coordinator.reverseCalderImport(t, importId, reason, hostedCaller = h) }
        }
    }
    // The adjustment body is a typed request, so a body that cannot be decoded is answered 400
    // "Invalid request body" by withBody.
    post("adjustments") { withBody<CalderManualAdjustmentRequest> { b -> portal(coordinator) { t, h -> coordinator.addCalderManualAdjustment(t, b, hostedCaller = h) } } }
    post("scenarios") { withBody<CalderScenarioSaveRequestDto> { b -> portal(coordinator) { t, h -> coordinator.saveCalderScenario(t, b, hostedCaller = h) } } }
    // Same shape as reverse: path id, then a required non-blank string field from a free-form JSON
    // object.
    post("scenarios/{scenarioId}/rename") {
        val scenarioId = param("scenarioId") ?: return@post
        withBody<JsonObject> { b ->
            val name = b.text("name")?.takeIf { it.isNotBlank() } ?: return@withBody call.badRequest("name is required")
            // Only reached after name has passed the non-blank check above.
            portal(coordinator) { t, h -> coordinator.renameCalderScenario(t, scenarioId, name, hostedCaller = h) }
        }
    }
    // Unlike rename, name is optional here. b.text("name") may be null, and the coordinator
    // receives that null as it is.
    post("scenarios/{scenarioId}/duplicate") {
        val scenarioId = param("scenarioId") ?: return@post
        // A body is still required: a request with no JSON object body fails in withBody with 400
        // before the coordinator is called.
        withBody<JsonObject> { b -> portal(coordinator) { t, h -> coordinator.duplicateCalderScenario(t, scenarioId, b.text("name"), hostedCaller = h) } }
    }
    // No body is read for delete. Only the path id and the portal prelude apply.
    delete("scenarios/{scenarioId}") { val s = param("scenarioId") ?: return@delete; portal(coordinator) { t, h -> coordinator.deleteCalderScenario(t, s, hostedCaller = h) } }
    // Generation takes a typed request body, while regeneration below needs only the pack id.
    post("board-packs") { withBody<CalderBoardPackGenerateRequest> { b -> portal(coordinator) { t, h -> coordinator.generateCalderBoardPack(t, b, hostedCaller = h) } } }
    get("board-packs") { portal(coordinator) { t, h -> coordinator.listCalderBoardPacks(t, hostedCaller = h) } }
    // No body, so an empty POST is accepted as long as packId is present.
    post("board-packs/{packId}/regenerate") { val p = param("packId") ?: return@post; portal(coordinator) { t, h -> coordinator.regenerateCalderBoardPack(t, p, hostedCaller = h) } }
    get("board-packs/{packId}/html") {
        val packId = param("packId") ?: return@get
        // The coordinator result is a String of HTML on success. Failures still go through the
        // shared control plane failure mapping.
        portalRaw(coordinator, { t, h -> coordinator.renderCalderBoardPackHtml(t, packId, hostedCaller = h) }) { html ->
            call.respondText(html, ContentType.Text.Html)
        }
    }
    get("board-packs/{packId}/pdf") {
        // Same id check as the html route above.
        val packId = param("packId") ?: return@get
        // The success value is raw bytes, sent as application/pdf with respondBytes.
        portalRaw(coordinator, { t, h -> coordinator.renderCalderBoardPackPdf(t, packId, hostedCaller = h) }) { pdf ->
            call.respondBytes(pdf, ContentType.Application.Pdf)
        }
    }
    get("knowledge") {
        // String?.toBoolean is true only for "true" in any letter case. An absent parameter, "1"
        // or "yes" all give false.
        val refresh = call.request.queryParameters["forceRefresh"].toBoolean()
        // The refresh flag goes to the coordinator, so the knowledge catalog call itself is what
        // acts on a forced refresh.
        portal(coordinator) { t, h -> coordinator.getCalderKnowledgeCatalog(t, refresh, hostedCaller = h) }
    }
    // Consult reads a free-form JSON object and needs only a non-blank string question.
    post("consult") {
        withBody<JsonObject> { b ->
            val question = b.text("question")?.takeIf { it.isNotBlank() } ?: return@withBody call.badRequest("question is required")
            // The question goes on untrimmed, as sent.
            portal(coordinator) { t, h -> coordinator.consultCalder(t, question, hostedCaller = h) }
        }
    }
    // All Xero endpoints for the Calder workspace sit under calder/xero.
    route("xero") {
        // A GET on calder/xero itself, with no further segment, returns the connection status.
        get { portal(coordinator) { t, h -> coordinator.getCalderXeroStatus(t, hostedCaller = h) } }
        // Starting OAuth and handling its callback are two separate POSTs, each with its own typed
        // body.
        post("oauth/start") { withBody<CalderXeroOAuthStartRequestDto> { b -> portal(coordinator) { t, h -> coordinator.startCalderXeroOAuth(t, b, hostedCaller = h) } } }
        post("oauth/callback") { withBody<CalderXeroOAuthCallbackRequestDto> { b -> portal(coordinator) { t, h -> coordinator.completeCalderXeroOAuthCallback(t, b, hostedCaller = h) } } }
        // Choosing the organisation is its own step, separate from the OAuth callback.
        post("organisation") { withBody<CalderXeroSelectOrganisationRequestDto> { b -> portal(coordinator) { t, h -> coordinator.selectCalderXeroOrganisation(t, b, hostedCaller = h) } } }
        // Sync, token refresh and forecast refresh are separate endpoints. Only token refresh
        // takes no body.
        post("sync") { withBody<CalderXeroSyncRequestDto> { b -> portal(coordinator) { t, h -> coordinator.syncCalderXeroNow(t, b, hostedCaller = h) } } }
        // No body is read, so the token refresh depends only on the tenant and the caller.
        post("token/refresh") { portal(coordinator) { t, h -> coordinator.refreshCalderXeroToken(t, hostedCaller = h) } }
        post("forecast/refresh") { withBody<CalderXeroRefreshForecastRequestDto> { b -> portal(coordinator) { t, h -> coordinator.refreshCalderForecastFromXero(t, b, hostedCaller = h) } } }
        // The schedule is set with PUT and a typed body, unlike the other Xero actions, which are
        // POSTs.
        put("schedule") { withBody<CalderXeroScheduleConfigRequestDto> { b -> portal(coordinator) { t, h -> coordinator.configureCalderXeroSchedule(t, b, hostedCaller = h) } } }
        // Disconnect takes no body.
        post("disconnect") { portal(coordinator) { t, h -> coordinator.disconnectCalderXero(t, hostedCaller = h) } }
    }
}

/**
 * Wraps two sibling route blocks, so unlike the other helpers it is a block body and not a single
 * route expression. Every route inside keeps the strict header check.
 */
private fun Route.growthRoutes(coordinator: AccountAuthCoordinator) {
    // Ezra's post routes read the postId path parameter before decoding the body.
    route("ezra") {
        get("workspace") { portal(coordinator) { t, h -> coordinator.loadEzraWorkspace(t, hostedCaller = h) } }
        put("brand-guidelines") { withBody<EzraUpdateGuidelinesRequest> { b -> portal(coordinator) { t, h -> coordinator.updateEzraBrandGuidelines(t, b, hostedCaller = h) } } }
        post("posts") { withBody<EzraGeneratePostRequest> { b -> portal(coordinator) { t, h -> coordinator.generateOrCreateEzraPost(t, b, hostedCaller = h) } } }
        post("drafts/audit") { withBody<EzraAuditDraftRequest> { b -> portal(coordinator) { t, h -> coordinator.auditEzraDraft(t, b, hostedCaller = h) } } }
        post("briefs") { withBody<EzraCreateBriefRequest> { b -> portal(coordinator) { t, h -> coordinator.createEzraCreativeBrief(t, b, hostedCaller = h) } } }
        // param runs before withBody, so a blank postId is answered 400 without the body ever
        // being read.
        post("posts/{postId}/approve") { val p = param("postId") ?: return@post; withBody<EzraApprovePostRequest> { b -> portal(coordinator) { t, h -> coordinator.approveEzraPost(t, p, b, hostedCaller = h) } } }
        // Publishing takes its own request type, separate from the approval body above.
        post("posts/{postId}/publish") { val p = param("postId") ?: return@post; withBody<EzraPublishPostRequest> { b -> portal(coordinator) { t, h -> coordinator.publishEzraPost(t, p, b, hostedCaller = h) } } }
        // Performance metrics are recorded against one post, named by the path id.
        post("posts/{postId}/performance") { val p = param("postId") ?: return@post; withBody<EzraRecordMetricsRequest> { b -> portal(coordinator) { t, h -> coordinator.recordEzraPostPerformance(t, p, b, hostedCaller = h) } } }
    }
    // Aria workspace, campaign, experiment, spend, lead, commission, founder-control and memory
    // routes.
    route("aria") {
        get("workspace") { portal(coordinator) { t, h -> coordinator.loadAriaWorkspace(t, hostedCaller = h) } }
        post("campaigns") { withBody<AriaCreateCampaignRequest> { b -> portal(coordinator) { t, h -> coordinator.createAriaCampaign(t, b, hostedCaller = h) } } }
        post("experiments") { withBody<AriaCreateExperimentRequest> { b -> portal(coordinator) { t, h -> coordinator.createAriaExperiment(t, b, hostedCaller = h) } } }
        post("experiments/evaluate") { withBody<AriaEvaluateExperimentRequest> { b -> portal(coordinator) { t, h -> coordinator.evaluateAriaExperiment(t, b, hostedCaller = h) } } }
        // A recommendation is updated with PUT, keyed by its path id.
        put("landing-page-recommendations/{recommendationId}") {
            // A missing or blank recommendationId gives 400 before the body is read.
            val r = param("recommendationId") ?: return@put
            // The coordinator gets both the path id and the typed body. Nothing here checks that
            // they agree with each other.
            withBody<AriaUpdateLandingPageRecommendationRequest> { b -> portal(coordinator) { t, h -> coordinator.updateAriaLandingPageRecommendation(t, r, b, hostedCaller = h) } }
        }
        // Spend and lead events are recorded through separate endpoints with separate request
        // types.
        post("spend") { withBody<AriaRecordSpendRequest> { b -> portal(coordinator) { t, h -> coordinator.recordAriaSpendEntry(t, b, hostedCaller = h) } } }
        post("lead-events") { withBody<AriaRecordLeadEventRequest> { b -> portal(coordinator) { t, h -> coordinator.recordAriaLeadEvent(t, b, hostedCaller = h) } } }
        // A commission posted from Aria goes to the coordinator's commissionExecutiveFromAria.
        post("commissions") { withBody<AriaCommissionExecutiveRequest> { b -> portal(coordinator) { t, h -> coordinator.commissionExecutiveFromAria(t, b, hostedCaller = h) } } }
        // Founder controls are replaced with PUT rather than POST.
        put("founder-controls") { withBody<AriaUpdateFounderControlsRequest> { b -> portal(coordinator) { t, h -> coordinator.updateAriaFounderControls(t, b, hostedCaller = h) } } }
        // Aria memory is queried with POST so the query can be sent as a body.
        post("memory/query") { withBody<AriaMemoryQueryRequest> { b -> portal(coordinator) { t, h -> coordinator.queryAriaMemory(t, b, hostedCaller = h) } } }
    }
}

/**
 * Every Rhys route passes strictActor = false, so portalRaw runs the Juno header check for it
 * instead of the Orion one.
 */
private fun Route.rhysRoutes(coordinator: AccountAuthCoordinator) = route("rhys") {
    get("workspace") {
        // The data mode comes from the dataMode or mode query parameter. With neither present, the
        // first constant declared in RhysDataMode is used.
        val mode = mode<RhysDataMode>() ?: return@get
        // The mode is resolved before portal, so an unknown mode gets 400 "unknown data mode"
        // before the tenant id is checked.
        portal(coordinator, strictActor = false) { t, h -> coordinator.loadRhysWorkspace(t, mode, hostedCaller = h) }
    }
    get("portal-workspace") { portal(coordinator, strictActor = false) { t, h -> coordinator.loadRhysPortalLegacyWorkspace(t, hostedCaller = h) } }
    // Qualify and advance act on an opportunity named in the body, while transition below names it
    // in the path.
    post("opportunities/qualify") { withBody<RhysQualifyOpportunityRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.qualifyRhysOpportunity(t, b, hostedCaller = h) } } }
    // Advancing takes the opportunity from the body, not from a path id.
    post("opportunities/advance") { withBody<RhysAdvanceStageRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.advanceRhysOpportunityStage(t, b, hostedCaller = h) } } }
    // Proposals can be created here directly, or drafted through proposals/draft further down.
    post("proposals") { withBody<RhysCreateProposalRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.createRhysProposal(t, b, hostedCaller = h) } } }
    // Approval decisions arrive as a typed body and go to the coordinator.
    post("approvals/decide") { withBody<RhysDecideApprovalRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.decideRhysApproval(t, b, hostedCaller = h) } } }
    // A commission posted from Rhys goes to the coordinator's commissionPartnerExecutiveFromRhys.
    post("commissions") { withBody<RhysCommissionPartnerExecutiveRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.commissionPartnerExecutiveFromRhys(t, b, hostedCaller = h) } } }
    // Win and loss learnings are recorded through their own request type.
    post("win-loss") { withBody<RhysRecordWinLossLearningRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.recordRhysWinLossLearning(t, b, hostedCaller = h) } } }
    // Rhys memory is queried with POST so the query can be sent as a body.
    post("memory/query") { withBody<RhysMemoryQueryRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.queryRhysMemory(t, b, hostedCaller = h) } } }
    // POST accounts goes to upsertRhysAccount, so it is not limited to creating new accounts.
    post("accounts") { withBody<RhysCreateAccountRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.upsertRhysAccount(t, b, hostedCaller = h) } } }
    // Stakeholders and leads are added through separate endpoints.
    post("stakeholders") { withBody<RhysCreateStakeholderRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.addRhysStakeholder(t, b, hostedCaller = h) } } }
    // A lead is created from a typed body.
    post("leads") { withBody<RhysCreateLeadRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.createRhysLead(t, b, hostedCaller = h) } } }
    // POST opportunities creates one. The qualify, advance and transition routes change existing
    // ones.
    post("opportunities") { withBody<RhysCreateOpportunityRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.createRhysOpportunity(t, b, hostedCaller = h) } } }
    // Path id first, then the body, so the id error takes precedence over a body error.
    post("opportunities/{opportunityId}/transition") {
        // A blank or missing opportunityId gives 400 and ends the handler.
        val o = param("opportunityId") ?: return@post
        // The path id and the body both go to the coordinator, which receives them as separate
        // arguments.
        withBody<RhysTransitionStageRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.transitionRhysOpportunityStage(t, o, b, hostedCaller = h) } }
    }
    // This literal path is declared separately from proposals/{proposalId}/status, which sits one
    // segment deeper, so the two routes do not compete for the same URL.
    post("proposals/draft") { withBody<RhysDraftProposalRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.draftRhysProposal(t, b, hostedCaller = h) } } }
    // Proposal status is set by path id plus a typed body.
    post("proposals/{proposalId}/status") {
        // A blank or missing proposalId gives 400 and ends the handler.
        val p = param("proposalId") ?: return@post
        // The path id and the typed body go to the coordinator as separate arguments.
        withBody<RhysUpdateProposalStatusRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.updateRhysProposalStatus(t, p, b, hostedCaller = h) } }
    }
    // Action status follows the same path-id-plus-body pattern as proposal status.
    post("actions/{actionId}/status") {
        // A blank or missing actionId gives 400 and ends the handler.
        val a = param("actionId") ?: return@post
        // The path id and the typed body go to the coordinator as separate arguments.
        withBody<RhysUpdateActionStatusRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.updateRhysActionStatus(t, a, b, hostedCaller = h) } }
    }
    // Tool invocation is routed with the relaxed Juno header check like the rest of Rhys.
    post("tools/invoke") { withBody<RhysToolInvocationRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.invokeRhysTool(t, b, hostedCaller = h) } } }
    // Unlike Calder's consult, Rhys consult decodes a typed request rather than a bare question
    // field.
    post("consult") { withBody<RhysConsultRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.consultRhys(t, b, hostedCaller = h) } } }
}

/**
 * Every Juno route passes strictActor = false, matching the header check portalRaw picks for that
 * flag.
 */
private fun Route.junoRoutes(coordinator: AccountAuthCoordinator) = route("juno") {
    get("workspace") { val m = mode<JunoDataMode>() ?: return@get; portal(coordinator, strictActor = false) { t, h -> coordinator.loadJunoWorkspace(t, m, hostedCaller = h, callerAuthorization = null) } }
    get("relationships/{relationshipId}") {
        // The relationship id is checked before the data mode, so a request missing both reports
        // the id.
        val r = param("relationshipId") ?: return@get
        // An absent mode falls back to the first JunoDataMode constant, and an unknown one gives
        // 400.
        val m = mode<JunoDataMode>() ?: return@get
        // The relationship id and the resolved mode both go to the detail load.
        portal(coordinator, strictActor = false) { t, h -> coordinator.loadJunoRelationshipDetail(t, r, m, hostedCaller = h) }
    }
    // POST relationships goes to upsertJunoRelationship, so one endpoint both creates and updates.
    post("relationships") { withBody<JunoUpsertRelationshipRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.upsertJunoRelationship(t, b, hostedCaller = h) } } }
    // Governance is replaced with PUT, keyed by the relationship id in the path.
    put("relationships/{relationshipId}/governance") {
        // A blank or missing relationshipId gives 400 and ends the handler.
        val r = param("relationshipId") ?: return@put
        // The path id and the typed governance body go to the coordinator as separate arguments.
        withBody<JunoUpdateRelationshipGovernanceRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.updateJunoRelationshipGovernance(t, r, b, hostedCaller = h) } }
    }
    // Interactions are recorded from a typed body.
    post("interactions") { withBody<JunoRecordInteractionRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.recordJunoRelationshipInteraction(t, b, hostedCaller = h) } } }
    // A handoff is created from a typed body.
    post("handoffs") { withBody<JunoCreateHandoffRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.createJunoHandoff(t, b, hostedCaller = h) } } }
    // A tool invocation is decoded from a typed body.
    post("tools/invoke") { withBody<JunoToolInvocationRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.invokeJunoTool(t, b, hostedCaller = h) } } }
    // A consultation is decoded from a typed body.
    post("consult") { withBody<JunoConsultRequest> { b -> portal(coordinator, strictActor = false) { t, h -> coordinator.consultJuno(t, b, hostedCaller = h) } } }
}

/**
 * Orion routes keep the default strict header check, which is the Orion header set itself.
 */
private fun Route.orionRoutes(coordinator: AccountAuthCoordinator) = route("orion") {
    get("workspace") { val m = mode<OrionDataMode>() ?: return@get; portal(coordinator) { t, h -> coordinator.loadOrionWorkspace(t, m, hostedCaller = h) } }
    get("entities/{entityId}") {
        // The entity id is checked before the data mode, as in Juno's detail route.
        val e = param("entityId") ?: return@get
        // An absent mode falls back to the first OrionDataMode constant, and an unknown one gives
        // 400.
        val m = mode<OrionDataMode>() ?: return@get
        // The entity id and the resolved mode both go to the detail load.
        portal(coordinator) { t, h -> coordinator.loadOrionEntityDetail(t, e, m, hostedCaller = h) }
    }
    // Sources, claims and research each take their own typed request.
    post("sources") { withBody<OrionRegisterSourceRequest> { b -> portal(coordinator) { t, h -> coordinator.registerOrionSource(t, b, hostedCaller = h) } } }
    // Claims are recorded from a typed body.
    post("claims") { withBody<OrionRecordClaimRequest> { b -> portal(coordinator) { t, h -> coordinator.recordOrionClaim(t, b, hostedCaller = h) } } }
    // Research is started from a typed body and goes to runOrionResearch.
    post("research") { withBody<OrionRunBoundedResearchRequest> { b -> portal(coordinator) { t, h -> coordinator.runOrionResearch(t, b, hostedCaller = h) } } }
    // A handoff is created from a typed body.
    post("handoffs") { withBody<OrionCreateHandoffRequest> { b -> portal(coordinator) { t, h -> coordinator.createOrionHandoff(t, b, hostedCaller = h) } } }
    // A tool invocation is decoded from a typed body.
    post("tools/invoke") { withBody<OrionToolInvocationRequest> { b -> portal(coordinator) { t, h -> coordinator.invokeOrionTool(t, b, hostedCaller = h) } } }
    // A consultation is decoded from a typed body.
    post("consult") { withBody<OrionConsultRequest> { b -> portal(coordinator) { t, h -> coordinator.consultOrion(t, b, hostedCaller = h) } } }
}

// Soren and Axiom serve their own sub-API; the founder header is only passed on as a spoof marker.
private suspend fun RoutingContext.sorenOrAxiom(coordinator: AccountAuthCoordinator, executive: String, method: String) {
    // Tail segments are joined with "/". With no tail parameter the sub-path is the empty string.
    val subPath = call.parameters.getAll("tail")?.joinToString("/").orEmpty()
    // Only POST reads a body. A failed read becomes a null body and does not stop the request,
    // unlike withBody, which answers 400.
    val body = if (method == "POST") runCatching { call.receiveText() }.getOrNull() else null
    // True only for "true" in any letter case. A missing header or any other value is false.
    val founderHeader = call.request.headers["X-Colter-Founder"].equals("true", ignoreCase = true)
    // Goes through portalRaw with the default strict header check, then forwards the method,
    // sub-path, mode query, body and header flag to one coordinator handler, with the executive
    // name as execId.
    portalRaw(coordinator, { t, h ->
        coordinator.handleSorenPortalRequest(
            t, method, subPath, call.request.queryParameters["mode"], body, founderHeader, hostedCaller = h, execId = executive,
        )
    }) { (status, json) ->
        call.respondText(json, ContentType.Application.Json, HttpStatusCode.fromValue(status))
    }
}

/**
 * The common prelude: a tenant id, no caller-supplied identity (Orion's stricter header set unless
 * [strictActor] is off), and the hosted caller when the call carries its own bearer.
 */
private suspend inline fun <R> RoutingContext.portalRaw(
    coordinator: AccountAuthCoordinator,
    action: (tenantId: String, hostedCaller: HostedAccountCaller?) -> AccountAuthControlPlaneResult<R>,
    strictActor: Boolean = true,
    respondValue: (R) -> Unit,
) {
    // A missing or whitespace-only id gives 400 "tenant id is required". The tenant id goes on
    // trimmed.
    val tenantId = call.parameters["id"]?.trim()?.takeIf { it.isNotEmpty() } ?: return call.badRequest("tenant id is required")
    // Which check runs depends on strictActor. Both take the tenant id, and a true result means
    // the request was refused.
    val spoofed = if (strictActor) call.rejectSpoofedOrionPortalHeaders(tenantId) else call.rejectSpoofedJunoPortalHeaders(tenantId)
    // The check has already dealt with the refused request, so nothing more is sent here.
    if (spoofed) return
    // A hosted caller is only resolved when usesHostedAccountBearer says so. If resolving it
    // answers 401 and yields null, the handler stops. Otherwise hostedCaller stays null and the
    // coordinator acts as the signed-in desktop account.
    val hostedCaller = if (call.usesHostedAccountBearer(coordinator)) call.resolveHostedAccountCaller() ?: return else null
    // The action runs only after every check above has passed. Its result is either handed to
    // respondValue or mapped to a failure response.
    when (val result = action(tenantId, hostedCaller)) {
        is AccountAuthControlPlaneResult.Success -> respondValue(result.value)
        is AccountAuthControlPlaneResult.Failure -> call.respondControlPlaneFailure(result)
    }
}

/**
 * The R type must be reified because call.respond needs the value's type to serialise it.
 * portalRaw itself is generic over any R because its caller chooses how to respond.
 */
private suspend inline fun <reified R : Any> RoutingContext.portal(
    coordinator: AccountAuthCoordinator,
    strictActor: Boolean = true,
    action: (tenantId: String, hostedCaller: HostedAccountCaller?) -> AccountAuthControlPlaneResult<R>,
) = portalRaw(coordinator, action, strictActor) { value -> call.respond(value) }

/**
 * B is reified so receive can decode the body into the requested type, for example a typed request
 * or a raw JsonObject.
 */
private suspend inline fun <reified B : Any> RoutingContext.withBody(action: (B) -> Unit) {
    // Any exception while decoding, such as malformed JSON or a body that does not fit B, becomes
    // 400 "Invalid request body", and the exception's own message is not sent.
    val body = try {
        call.receive<B>()
    } catch (_: Exception) {
        return call.badRequest("Invalid request body")
    }
    // action runs outside the try block, so exceptions it throws are not turned into the generic
    // 400.
    action(body)
}

/**
 * The value is trimmed, and a blank value counts as missing. On failure it answers 400 "<name> is
 * required" and returns null, so callers write "?: return".
 */
private suspend fun RoutingContext.param(name: String): String? =
    call.parameters[name]?.trim()?.takeIf { it.isNotEmpty() } ?: run {
        call.badRequest("$name is required")
        null
    }

/**
 * dataMode takes precedence over mode, so ?dataMode=a&mode=b reads a. The match is
 * case-insensitive after trimming. With neither parameter the first declared constant is returned,
 * while an unmatched value gives 400 and null.
 */
private suspend inline fun <reified E : Enum<E>> RoutingContext.mode(): E? {
    val raw = call.request.queryParameters["dataMode"] ?: call.request.queryParameters["mode"] ?: return enumValues<E>().first()
    return enumValues<E>().firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: run {
        call.badRequest("unknown data mode")
        null
    }
}

/**
 * Gives the string content only for JSON strings. A number, a boolean, JSON null, an object or a
 * missing key all give null.
 */
private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Every validation failure in this file uses the VALIDATION_ERROR code with a short message. The
 * function returns Unit, which lets handlers write return call.badRequest(...).
 */
private suspend fun ApplicationCall.badRequest(message: String) =
    respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", message))
