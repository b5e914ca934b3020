/*
 * Puts an authorization gate in front of each executive portal service and turns service outcomes
 * into AccountAuthControlPlaneResult values. The portal operations first call
 * authorizeExecutivePortalAccess with a fixed portal id, or try several growth portals in turn,
 * and hand back its Failure untouched. Only after access is granted do they call a HostRuntime
 * service, passing the authorized caller's accountId and correlationId as actor and trace.
 * Growth-facing operations also fetch control-plane growth input through an account proxy first,
 * and fall back to a default input when that fetch fails. Exceptions become Failure results,
 * usually status 400 with a per-operation code, or go through per-executive mappers that keep a
 * validation exception's own status. Route builders at the end register artifact and Soren
 * security endpoints, and two header checks refuse caller-supplied tenant or actor identity.
 */
package app.host.account

import app.host.HostRuntime
import app.host.artifact.AssessmentPortalArtifactService
import app.host.artifact.AssessmentReportRendererGateway
import app.host.artifact.GeneratedAssessmentReportArtifactService
import app.host.artifact.SorenServiceDeliverableArtifactService
import app.host.artifact.assessmentPortalArtifactRoutes
import app.host.artifact.assessmentReportRoutes
import app.host.commercial.AriaCommissionExecutiveRequest
import app.host.commercial.AriaCreateCampaignRequest
import app.host.commercial.AriaCreateExperimentRequest
import app.host.commercial.AriaEvaluateExperimentRequest
import app.host.commercial.AriaMemoryQueryAnswer
import app.host.commercial.AriaMemoryQueryRequest
import app.host.commercial.AriaRecordLeadEventRequest
import app.host.commercial.AriaRecordSpendRequest
import app.host.commercial.AriaUpdateFounderControlsRequest
import app.host.commercial.AriaUpdateLandingPageRecommendationRequest
import app.host.commercial.AriaWorkspaceState
import app.host.commercial.CalderBoardPackGenerateRequest
import app.host.commercial.CalderBoardPackSummaryDto
import app.host.commercial.CalderImportPreviewRequest
import app.host.commercial.CalderImportPreviewResponse
import app.host.commercial.CalderManualAdjustmentRequest
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderScenarioDto
import app.host.commercial.CalderScenarioSaveRequestDto
import app.host.commercial.CalderXeroConnectionStateDto
import app.host.commercial.CalderXeroRefreshForecastRequestDto
import app.host.commercial.CalderXeroScheduleConfigRequestDto
import app.host.commercial.CalderXeroSelectOrganisationRequestDto
import app.host.commercial.CalderXeroSyncRequestDto
import app.host.commercial.CommonExecutiveHandoffContractDto
import app.host.commercial.CoordinateCampaignRequest
import app.host.commercial.CreateCommonHandoffRequest
import app.host.commercial.EntityMemoryCoherenceViewDto
import app.host.commercial.ExecutiveCollaborationState
import app.host.commercial.ExecutiveOperatingSystemSnapshotDto
import app.host.commercial.EzraApprovePostRequest
import app.host.commercial.EzraAuditDraftRequest
import app.host.commercial.EzraContentQualityAuditResult
import app.host.commercial.EzraCreateBriefRequest
import app.host.commercial.EzraGeneratePostRequest
import app.host.commercial.EzraPublishPostRequest
import app.host.commercial.EzraRecordMetricsRequest
import app.host.commercial.EzraUpdateGuidelinesRequest
import app.host.commercial.EzraWorkspaceState
import app.host.commercial.JunoConsultRequest
import app.host.commercial.JunoConsultationResponseDto
import app.host.commercial.JunoCreateHandoffRequest
import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRecordInteractionRequest
import app.host.commercial.JunoRelationshipDetailDto
import app.host.commercial.JunoRelationshipWorkspaceStateDto
import app.host.commercial.JunoToolInvocationRequest
import app.host.commercial.JunoToolInvocationResultDto
import app.host.commercial.JunoUpdateRelationshipGovernanceRequest
import app.host.commercial.JunoUpsertRelationshipRequest
import app.host.commercial.JunoValidationException
import app.host.commercial.LiveControlPlaneGrowthInput
import app.host.commercial.MemoryCoherenceQueryRequest
import app.host.commercial.OrionConsultRequest
import app.host.commercial.OrionConsultationResponseDto
import app.host.commercial.OrionCreateHandoffRequest
import app.host.commercial.OrionDataMode
import app.host.commercial.OrionEntityDetailDto
import app.host.commercial.OrionIntelligenceWorkspaceStateDto
import app.host.commercial.OrionRecordClaimRequest
import app.host.commercial.OrionRegisterSourceRequest
import app.host.commercial.OrionRunBoundedResearchRequest
import app.host.commercial.OrionToolInvocationRequest
import app.host.commercial.OrionToolInvocationResultDto
import app.host.commercial.OrionValidationException
import app.host.commercial.RhysAdvanceStageRequest
import app.host.commercial.RhysCommissionPartnerExecutiveRequest
import app.host.commercial.RhysConsultRequest
import app.host.commercial.RhysConsultResponse
import app.host.commercial.RhysCreateAccountRequest
import app.host.commercial.RhysCreateLeadRequest
import app.host.commercial.RhysCreateOpportunityRequest
import app.host.commercial.RhysCreateProposalRequest
import app.host.commercial.RhysCreateStakeholderRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysDecideApprovalRequest
import app.host.commercial.RhysDraftProposalRequest
import app.host.commercial.RhysMemoryQueryAnswer
import app.host.commercial.RhysMemoryQueryRequest
import app.host.commercial.RhysQualifyOpportunityRequest
import app.host.commercial.RhysRecordWinLossLearningRequest
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysRevenueWorkspaceState
import app.host.commercial.RhysToolInvocationRequest
import app.host.commercial.RhysToolInvocationResult
import app.host.commercial.RhysTransitionStageRequest
import app.host.commercial.RhysUpdateActionStatusRequest
import app.host.commercial.RhysUpdateProposalStatusRequest
import app.host.commercial.RhysWorkspaceState
import app.host.commercial.XeroRateLimitException
import app.host.module.auth.HttpResponseResult
import app.host.security.HardExecutionGuardRequest
import app.host.security.SorenSecurityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CanonicalExecutiveEntry
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Read-only CALDER load: only tenantId reaches loadWorkspace, so the caller's identity is checked
 * but not used, and an exception thrown by the service is not caught here.
 */
suspend fun AccountAuthCoordinator.loadCalderWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // The when is used as a statement: Success maps to Unit and execution continues, while Failure
    // returns the authorizer's own result. A Failure can be returned as the result of any value
    // type, so its status, code and message reach the caller unchanged.
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    return AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.loadWorkspace(tenantId))
}

suspend fun AccountAuthCoordinator.saveCalderContext(
    tenantId: String,
    context: CalderPortalService.CalderFinancialContextDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // Here the Success branch yields the authorized caller, whose accountId is passed to
    // saveContext together with tenantId and the submitted context.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // saveContext is not wrapped in runCatching, so an exception from it propagates instead of
    // becoming a 400 Failure as it does for the import and scenario operations below.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.saveContext(
            tenantId = tenantId,
            accountId = authorized.accountId,
            input = context,
        )
    )
}

suspend fun AccountAuthCoordinator.runAndSaveCalderAnalysis(
    tenantId: String,
    request: CalderPortalService.CalderSaveAnalysisRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderAnalysisSnapshotDto> {
    // Same gate as saveCalderContext; the caller's accountId goes with the analysis request so the
    // service receives the acting account.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // A single service call both runs the analysis and saves it; the returned snapshot DTO is
    // wrapped as is, and any exception from the service propagates.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.runAndSaveAnalysis(
            tenantId = tenantId,
            accountId = authorized.accountId,
            request = request,
        )
    )
}

suspend fun AccountAuthCoordinator.loadCalderAnalysisSnapshot(
    tenantId: String,
    analysisId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderAnalysisSnapshotDto> {
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // The elvis return turns a null snapshot into 404 CALDER_ANALYSIS_NOT_FOUND. The lookup is
    // keyed by tenantId and analysisId only; the caller's account plays no part in which snapshot
    // is found.
    val snapshot =
        HostRuntime.calderPortalService.loadSnapshot(tenantId, analysisId)
            ?: return AccountAuthControlPlaneResult.Failure(
                status = 404,
                code = "CALDER_ANALYSIS_NOT_FOUND",
                message = "The requested CALDER financial analysis snapshot was not found",
            )
    return AccountAuthControlPlaneResult.Success(snapshot)
}

suspend fun AccountAuthCoordinator.previewCalderImport(
    tenantId: String,
    request: CalderImportPreviewRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderImportPreviewResponse> {
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // runCatching maps any throwable from previewImport to 400 CALDER_IMPORT_PREVIEW_ERROR,
    // carrying the exception message or, when that is null, the fixed text.
    return runCatching {
        // Preview takes only tenantId and the request and returns a preview response;
        // commitCalderImport accepts the same CalderImportPreviewRequest type but also passes the
        // caller's accountId and returns the workspace.
        AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.previewImport(tenantId, request))
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_IMPORT_PREVIEW_ERROR",
            message = ex.message ?: "Failed to preview CALDER financial import",
        )
    }
}

suspend fun AccountAuthCoordinator.commitCalderImport(
    tenantId: String,
    request: CalderImportPreviewRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // Committing needs the caller's identity, so the Success branch yields the authorized caller
    // for its accountId.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Commit failures are reported as 400 CALDER_IMPORT_COMMIT_ERROR, a code distinct from the
    // preview's, so a client can tell which import step failed.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.commitImport(
                tenantId = tenantId,
                accountId = authorized.accountId,
                request = request,
            )
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_IMPORT_COMMIT_ERROR",
            message = ex.message ?: "Failed to commit CALDER financial import",
        )
    }
}

// Reads the "public" field from a base64url-encoded JSON bearer token; empty on any failure.
private fun extractSessionPublic(authorizationHeader: String?): String = runCatching {
    // Null, empty and whitespace-only headers give an empty string before any decoding. Because
    // runCatching is inline, this return leaves extractSessionPublic itself.
    if (authorizationHeader.isNullOrBlank()) return ""
    // Only the exact, case-sensitive prefix 'Bearer ' is removed; with any other prefix the whole
    // header goes to the decoder, where the space makes decoding throw and the result is empty.
    val token = authorizationHeader.removePrefix("Bearer ").trim()
    // A header that is only the prefix, or the prefix plus spaces, leaves a blank token and
    // returns empty.
    if (token.isBlank()) return ""
    // The URL-safe alphabet with '-' and '_' is required; a token containing '+' or '/' throws,
    // and getOrDefault turns that into an empty string. Trailing '=' padding is accepted but not
    // needed by this decoder.
    val raw = java.util.Base64.getUrlDecoder().decode(token)
    // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
    val json = String(raw)
    // A regular-expression match rather than a JSON parse: it captures the value of the first
    // "public" key that is followed by a quoted, non-empty string, up to the next quote. Example:
    // a token encoding {"sub":"x","public":"p1"} yields p1, while {"public":42} or {"public":""}
    // has no match and yields an empty string.
    Regex(""""public"\s*:\s*"([^"]+)"""").find(json)?.groupValues?.get(1).orEmpty()
}.getOrDefault("")

// CALDER portal operations of the executive portal coordinator:
// adding manual adjustments, reversing imports, and saving, renaming and duplicating scenarios.
// Each operation first authorizes the caller, then runs the portal call and maps failures to a result.
suspend fun AccountAuthCoordinator.addCalderManualAdjustment(
    tenantId: String,
    request: CalderManualAdjustmentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // Inside the Success branch the smart cast exposes authorized.value, so the
                // accountId is read straight from the when subject without a separate caller
                // variable.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.addManualAdjustment(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        request = request,
                    ),
                )
            }.getOrElse {
                // Any throwable from addManualAdjustment becomes 400 CALDER_ADJUSTMENT_ERROR; it
                // is the caught exception, and its message is used when present.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_ADJUSTMENT_ERROR",
                    message = it.message ?: "Failed to add CALDER manual adjustment",
                )
            }
    }

suspend fun AccountAuthCoordinator.reverseCalderImport(
    tenantId: String,
    importId: String,
    reason: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // importId and reason are passed through without checks at this layer, so whatever
                // reverseImport rejects surfaces only through the getOrElse below.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.reverseImport(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        importId = importId,
                        reason = reason,
                    ),
                )
            }.getOrElse {
                // Reported as 400 CALDER_IMPORT_REVERSE_ERROR whatever the cause.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_IMPORT_REVERSE_ERROR",
                    message = it.message ?: "Failed to reverse CALDER import",
                )
            }
    }

suspend fun AccountAuthCoordinator.saveCalderScenario(
    tenantId: String,
    request: CalderScenarioSaveRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // Unlike the CALDER writes that return the workspace, saving yields just the
                // single CalderScenarioDto the service returns.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.saveScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        request = request,
                    ),
                )
            }.getOrElse {
                // Errors map to 400 CALDER_SCENARIO_SAVE_ERROR, with the exception message when
                // one exists.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_SAVE_ERROR",
                    message = it.message ?: "Failed to save CALDER scenario",
                )
            }
    }

suspend fun AccountAuthCoordinator.renameCalderScenario(
    tenantId: String,
    scenarioId: String,
    newName: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // scenarioId and newName are forwarded as given; any emptiness or naming rules are
                // the service's to enforce, and a rejection comes back as a 400 below.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.renameScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        scenarioId = scenarioId,
                        newName = newName,
                    ),
                )
            }.getOrElse {
                // The code CALDER_SCENARIO_RENAME_ERROR separates rename failures from save and
                // duplicate failures, which share status 400.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_RENAME_ERROR",
                    message = it.message ?: "Failed to rename CALDER scenario",
                )
            }
    }

suspend fun AccountAuthCoordinator.duplicateCalderScenario(
    tenantId: String,
    scenarioId: String,
    newName: String?,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // newName is nullable for duplication, unlike rename, and a null is forwarded
                // unchanged for duplicateScenario to resolve.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.duplicateScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        scenarioId = scenarioId,
                        newName = newName,
                    ),
                )
            }.getOrElse {
                // Any failure becomes 400 CALDER_SCENARIO_DUPLICATE_ERROR.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_DUPLICATE_ERROR",
                    message = it.message ?: "Failed to duplicate CALDER scenario",
                )
            }
    }

/*
 * CALDER portal operations (delete scenario, generate, list, regenerate and render
 * board packs). Each one checks executive portal access first, then calls the CALDER
 * portal service.
 */

// ── CALDER Portal Operations ─────────

suspend fun AccountAuthCoordinator.deleteCalderScenario(
    tenantId: String,
    scenarioId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<List<CalderScenarioDto>> {
    // This group checks with an if instead of a when: a Failure returns at once, and the code
    // after it runs only for Success.
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // deleteScenario receives only tenantId and scenarioId, no account id, and its returned list
    // of scenarios becomes the Success value; any exception becomes 400
    // CALDER_SCENARIO_DELETE_ERROR.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.deleteScenario(tenantId, scenarioId)
        )
    }.getOrElse {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_SCENARIO_DELETE_ERROR",
            message = it.message ?: "Failed to delete CALDER scenario"
        )
    }
}

suspend fun AccountAuthCoordinator.generateCalderBoardPack(
    tenantId: String,
    request: CalderBoardPackGenerateRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderBoardPackSummaryDto> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // The cast cannot fail: the line above returned on Failure, and the when expressions in this
    // file treat Success and Failure as the only two cases.
    val caller = (auth as AccountAuthControlPlaneResult.Success).value
    return runCatching {
        // Generation passes the caller's accountId with the request; any exception becomes 400
        // CALDER_BOARD_PACK_ERROR.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.generateBoardPack(
                tenantId = tenantId,
                accountId = caller.accountId,
                request = request
            )
        )
    }.getOrElse {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_BOARD_PACK_ERROR",
            message = it.message ?: "Failed to generate CALDER Board Pack"
        )
    }
}

suspend fun AccountAuthCoordinator.listCalderBoardPacks(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<List<CalderBoardPackSummaryDto>> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // Listing reads by tenantId only and has no catch, so a service exception propagates to the
    // caller.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.listBoardPacks(tenantId)
    )
}

suspend fun AccountAuthCoordinator.regenerateCalderBoardPack(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderBoardPackSummaryDto> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val caller = (auth as AccountAuthControlPlaneResult.Success).value
    return runCatching {
        // Regeneration passes the existing packId together with the caller's accountId.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.regenerateBoardPack(
                tenantId = tenantId,
                accountId = caller.accountId,
                packId = packId
            )
        )
    }.getOrElse {
        // Any exception from regenerateBoardPack, whatever its cause, is reported as 404
        // CALDER_BOARD_PACK_NOT_FOUND with the exception message, or 'Board pack not found' when
        // there is none.
        AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = it.message ?: "Board pack not found"
        )
    }
}

suspend fun AccountAuthCoordinator.renderCalderBoardPackHtml(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<String> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // A null HTML string from the service is the not-found signal and becomes 404; a thrown
    // exception is not caught and propagates.
    val html = HostRuntime.calderPortalService.renderBoardPackHtml(tenantId, packId)
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = "The requested CALDER Board Pack was not found"
        )
    return AccountAuthControlPlaneResult.Success(html)
}

suspend fun AccountAuthCoordinator.renderCalderBoardPackPdf(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<ByteArray> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // Same not-found mapping as the HTML render; on success the PDF bytes are wrapped unchanged.
    val pdf = HostRuntime.calderPortalService.renderBoardPackPdf(tenantId, packId)
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = "The requested CALDER Board Pack was not found"
        )
    return AccountAuthControlPlaneResult.Success(pdf)
}

// This part of the executive portal coordinator covers the Calder Xero operations. Each one
// authorises the executive portal caller, calls the Calder portal service, and maps any failure
// to a control plane error result.
internal suspend fun AccountAuthCoordinator.selectCalderXeroOrganisation(
    tenantId: String,
    request: CalderXeroSelectOrganisationRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                // Positional arguments: tenantId, then the caller's accountId, then the selection
                // request.
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.selectXeroOrganisation(tenantId, authorized.accountId, request))
            }.getOrElse {
                // The Failure is built positionally as status, code and message: 400
                // CALDER_XERO_ORG_SELECT_ERROR.
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_ORG_SELECT_ERROR", it.message ?: "Failed to select Xero organisation")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.syncCalderXeroNow(
    tenantId: String,
    request: CalderXeroSyncRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                // The workspace returned by syncXeroNow becomes the Success value.
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.syncXeroNow(tenantId, authorized.accountId, request))
            }.getOrElse {
                // Only a XeroRateLimitException becomes 429; every other throwable is 400. Both
                // share the code CALDER_XERO_SYNC_ERROR, so the HTTP status alone separates
                // throttling from other failures.
                val status = if (it is XeroRateLimitException) 429 else 400
                AccountAuthControlPlaneResult.Failure(status, "CALDER_XERO_SYNC_ERROR", it.message ?: "Failed to synchronise Xero accounting data")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.refreshCalderXeroToken(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                // No request body: only tenantId and the caller's accountId go to
                // refreshXeroToken, and the result is the connection state rather than the
                // workspace.
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.refreshXeroToken(tenantId, authorized.accountId))
            }.getOrElse {
                // No 429 mapping here: even a XeroRateLimitException from refreshXeroToken becomes
                // 400 CALDER_XERO_TOKEN_REFRESH_ERROR.
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_TOKEN_REFRESH_ERROR", it.message ?: "Failed to refresh Xero token")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.refreshCalderForecastFromXero(
    tenantId: String,
    request: CalderXeroRefreshForecastRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                // The workspace returned after the forecast refresh becomes the result; failures
                // become 400 CALDER_XERO_FORECAST_REFRESH_ERROR.
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.refreshForecastFromXero(tenantId, authorized.accountId, request))
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_FORECAST_REFRESH_ERROR", it.message ?: "Failed to refresh forecast from Xero actuals")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.configureCalderXeroSchedule(
    tenantId: String,
    request: CalderXeroScheduleConfigRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                // Schedule configuration returns the connection state, like token refresh, not the
                // workspace; failures become 400 CALDER_XERO_SCHEDULE_ERROR.
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.configureXeroSchedule(tenantId, authorized.accountId, request))
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_SCHEDULE_ERROR", it.message ?: "Failed to configure Xero sync schedule")
            }
        }
    }

suspend fun AccountAuthCoordinator.disconnectCalderXero(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // Unlike the internal Xero functions above, disconnect is public and uses a block body, but it
    // follows the same authorize-then-guard sequence.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    return runCatching {
        // disconnectXero receives tenantId and the caller's accountId; any failure becomes 400
        // CALDER_XERO_DISCONNECT_ERROR.
        AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.disconnectXero(tenantId, authorized.accountId))
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_DISCONNECT_ERROR", ex.message ?: "Failed to disconnect Xero")
    }
}

// Falls back to defaultInput whenever the control plane call fails or returns an unusable body.
suspend fun AccountAuthCoordinator.fetchControlPlaneGrowthInput(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): LiveControlPlaneGrowthInput {
    // The default is built before any I/O so every early return below can use it. Its single
    // argument is true when tenantId equals one of two fixed tenant ids and false for every other
    // tenant.
    val defaultInput = LiveControlPlaneGrowthInput(
        tenantId == "tnt-colter-limited" || tenantId == "tnt-b9e9a4452ebc4733"
    )
    // URLEncoder applies form encoding, so reserved characters in the tenant id cannot alter the
    // query: 'a b&c' is sent as 'a+b%26c'.
    val path = "/billing/growth-telemetry?tenantId=${URLEncoder.encode(tenantId, StandardCharsets.UTF_8)}"
    // runCatching with getOrNull makes a thrown proxy error and a null proxy result end the same
    // way, in the default input.
    val proxyResult = runCatching {
        // A hosted caller is forwarded with its own principal, authorization and correlation id,
        // and callerAuthorization is then ignored; without a hosted caller the local forward uses
        // callerAuthorization, which may be null.
        if (hostedCaller != null)
            forwardHostedAccountRequest(AssessmentPortalProxyMethod.GET, path, hostedCaller.principal, hostedCaller.callerAuthorization, correlationId = hostedCaller.correlationId)
        else
            forwardLocalAccountRequest(AssessmentPortalProxyMethod.GET, path, callerAuthorization = callerAuthorization)
    }.getOrNull() ?: return defaultInput
    // Only a Success whose value is an HttpResponseResult continues; for a Failure the safe cast
    // yields null and the default is returned.
    val result = (proxyResult as? AccountAuthControlPlaneResult.Success<*>)?.value as HttpResponseResult?
        ?: return defaultInput
    // A non-OK status of any kind also gives the default rather than an error, so a control-plane
    // problem does not stop the portal operation that asked for the input.
    if (!result.isOk) return defaultInput
    return runCatching {
        // The body is decoded with the coordinator's shared json instance; a body that does not
        // decode as LiveControlPlaneGrowthInput falls back to the default.
        AccountAuthCoordinator.json.decodeFromString(LiveControlPlaneGrowthInput.serializer(), result.body)
    }.getOrElse { defaultInput }
}

suspend fun AccountAuthCoordinator.loadEzraWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    // The Success branch is an empty block: reading the workspace needs no account id, only proof
    // of access.
    when (val auth = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> { /* proceed */ }
    }
    // Growth input is fetched only after access is granted, so a refused caller causes no proxy
    // request to the control plane.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // The workspace is built from tenantId and the fetched input; exceptions from ezraWorkspace
    // are not caught.
    return AccountAuthControlPlaneResult.Success(HostRuntime.ezraAriaGrowthPortalService.ezraWorkspace(tenantId, cpInput))
}

suspend fun AccountAuthCoordinator.updateEzraBrandGuidelines(
    tenantId: String,
    request: EzraUpdateGuidelinesRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    val auth = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    // The when both returns the Failure and yields the caller for the later accountId argument.
    val authorized = when (auth) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Fetched outside runCatching; fetchControlPlaneGrowthInput handles its own proxy and decoding
    // failures by returning its default input.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // Positional arguments are tenantId, the caller's accountId, the request and the growth input;
    // failures become 400 EZRA_GUIDELINES_UPDATE_INVALID.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.updateEzraBrandGuidelines(
                tenantId,
                authorized.accountId,
                request,
                cpInput,
            )
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            400,
            "EZRA_GUIDELINES_UPDATE_INVALID",
            ex.message ?: "Failed to update EZRA brand guidelines",
        )
    }
}

// These functions authorize a caller for the EZRA portal and then create, audit, or approve
// EZRA content through the growth portal service.
suspend fun AccountAuthCoordinator.generateOrCreateEzraPost(
    tenantId: String,
    request: EzraGeneratePostRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    val accountAccess = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    // Failure returns at once, and the cast on the next line depends on this early return.
    if (accountAccess is AccountAuthControlPlaneResult.Failure) return accountAccess
    val authorized = (accountAccess as AccountAuthControlPlaneResult.Success).value

    val liveInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // try/catch on Throwable behaves like the runCatching blocks elsewhere: every failure of the
    // service call becomes 400 EZRA_POST_CREATION_INVALID.
    return try {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.generateOrCreateEzraPost(
                tenantId,
                authorized.accountId,
                request,
                liveInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "EZRA_POST_CREATION_INVALID", error.message ?: "Failed to create or generate EZRA post")
    }
}

suspend fun AccountAuthCoordinator.auditEzraDraft(
    tenantId: String,
    request: EzraAuditDraftRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EzraContentQualityAuditResult> {
    val accountAccess = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    if (accountAccess is AccountAuthControlPlaneResult.Failure) return accountAccess

    // Auditing hands only the request to auditDraftRequest: no tenant, account or growth input is
    // involved, so the access check is the only tenant-bound step, and an exception from the audit
    // is not caught.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.ezraAriaGrowthPortalService.auditDraftRequest(request)
    )
}

suspend fun AccountAuthCoordinator.createEzraCreativeBrief(
    tenantId: String,
    request: EzraCreateBriefRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    val accountAccess = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    if (accountAccess is AccountAuthControlPlaneResult.Failure) return accountAccess
    val authorized = (accountAccess as AccountAuthControlPlaneResult.Success).value

    val liveInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // Brief creation takes the same arguments as post creation, in the same order: tenant,
        // caller accountId, request and live input. Failures become 400
        // EZRA_BRIEF_CREATION_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.createEzraCreativeBrief(
                tenantId,
                authorized.accountId,
                request,
                liveInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "EZRA_BRIEF_CREATION_INVALID", error.message ?: "Failed to create EZRA creative brief")
    }
}

suspend fun AccountAuthCoordinator.approveEzraPost(
    tenantId: String,
    postId: String,
    request: EzraApprovePostRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    val accountAccess = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    if (accountAccess is AccountAuthControlPlaneResult.Failure) return accountAccess
    val authorized = (accountAccess as AccountAuthControlPlaneResult.Success).value

    val liveInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // postId is passed between the accountId and the request; any exception during approval is
        // reported as 400 EZRA_POST_APPROVAL_DENIED.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.approveEzraPost(
                tenantId,
                authorized.accountId,
                postId,
                request,
                liveInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "EZRA_POST_APPROVAL_DENIED", error.message ?: "Failed to approve EZRA post")
    }
}

suspend fun AccountAuthCoordinator.publishEzraPost(
    tenantId: String,
    postId: String,
    request: EzraPublishPostRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // Growth input is fetched outside the guarded block; only the service call maps errors to a 400.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            // The Success is built around the runCatching value. On error, the getOrElse lambda
            // does a non-local return, which works because runCatching and getOrElse are inline,
            // and it leaves publishEzraPost with the Failure before any Success is created.
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    // Named arguments: actorAccountId is the authorized caller's accountId and
                    // cpInput is the growth input fetched just above; failures become 400
                    // EZRA_POST_PUBLISH_DENIED.
                    HostRuntime.ezraAriaGrowthPortalService.publishEzraPostToLinkedIn(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        postId = postId,
                        request = request,
                        cpInput = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        status = 400,
                        code = "EZRA_POST_PUBLISH_DENIED",
                        message = error.message ?: "Failed to publish EZRA post",
                    )
                },
            )
        }
    }

suspend fun AccountAuthCoordinator.recordEzraPostPerformance(
    tenantId: String,
    postId: String,
    request: EzraRecordMetricsRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // As in publishing, the input is fetched outside the guard, and the non-local return
            // in getOrElse yields 400 EZRA_METRICS_RECORD_INVALID.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    // Metrics are recorded against postId, with the authorized caller as actor.
                    HostRuntime.ezraAriaGrowthPortalService.recordEzraPostPerformance(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        postId = postId,
                        request = request,
                        cpInput = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        status = 400,
                        code = "EZRA_METRICS_RECORD_INVALID",
                        message = error.message ?: "Failed to record EZRA post performance metrics",
                    )
                },
            )
        }
    }

/**
 * The growth input is fetched inside the argument list of ariaWorkspace, so it still runs only in
 * the Success branch after access is granted; an exception from ariaWorkspace is not caught.
 */
suspend fun AccountAuthCoordinator.loadAriaWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.ariaWorkspace(
                tenantId = tenantId,
                cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization),
            ),
        )
    }

suspend fun AccountAuthCoordinator.createAriaCampaign(
    tenantId: String,
    request: AriaCreateCampaignRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    // Campaign creation uses the same non-local return pattern as publishing; any
                    // failure is 400 ARIA_CAMPAIGN_CREATION_INVALID.
                    HostRuntime.ezraAriaGrowthPortalService.createAriaCampaign(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        request = request,
                        cpInput = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        status = 400,
                        code = "ARIA_CAMPAIGN_CREATION_INVALID",
                        message = error.message ?: "Failed to create ARIA campaign",
                    )
                },
            )
        }
    }

suspend fun AccountAuthCoordinator.createAriaExperiment(
    tenantId: String,
    request: AriaCreateExperimentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    // The block body returns the when expression itself, so each branch must produce the result
    // type directly.
    return when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // Growth input is fetched before the try, so only the createAriaExperiment call is
            // guarded.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            try {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.createAriaExperiment(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        request = request,
                        cpInput = input
                    )
                )
            } catch (failure: Throwable) {
                // Any throwable, named failure here, becomes 400 ARIA_EXPERIMENT_CREATION_INVALID.
                AccountAuthControlPlaneResult.Failure(400, "ARIA_EXPERIMENT_CREATION_INVALID", failure.message ?: "Failed to create ARIA experiment")
            }
        }
    }
}

suspend fun AccountAuthCoordinator.updateAriaLandingPageRecommendation(
    tenantId: String,
    recommendationId: String,
    request: AriaUpdateLandingPageRecommendationRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    return when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            try {
                // recommendationId from the path goes with the request body; failures become 400
                // ARIA_RECOMMENDATION_UPDATE_INVALID.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.updateLandingPageRecommendation(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        recommendationId = recommendationId,
                        request = request,
                        cpInput = input
                    )
                )
            } catch (failure: Throwable) {
                AccountAuthControlPlaneResult.Failure(400, "ARIA_RECOMMENDATION_UPDATE_INVALID", failure.message ?: "Failed to update ARIA landing page recommendation")
            }
        }
    }
}

/**
 * Internal, unlike the public ARIA operations around it, so it is callable only within this
 * module; otherwise it follows the same sequence of authorize, fetch input and guarded call.
 */
internal suspend fun AccountAuthCoordinator.recordAriaSpendEntry(
    tenantId: String,
    request: AriaRecordSpendRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    return when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            try {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.recordAriaSpendEntry(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        request = request,
                        cpInput = input
                    )
                )
            } catch (failure: Throwable) {
                // Spend failures carry the code ARIA_SPEND_RECORD_DENIED with status 400.
                AccountAuthControlPlaneResult.Failure(400, "ARIA_SPEND_RECORD_DENIED", failure.message ?: "Failed to record ARIA spend entry")
            }
        }
    }
}

// ARIA executive-portal operations: each authorizes the caller, gathers the growth input,
// and then runs one call against the growth portal service. Service failures are reported
// as a 400 result.

suspend fun AccountAuthCoordinator.recordAriaLeadEvent(
    tenantId: String,
    request: AriaRecordLeadEventRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            runCatching {
                // The service method is recordAriaObservedLeadEvent, a different name from this
                // function; runCatching with getOrElse maps failures to 400
                // ARIA_LEAD_RECORD_INVALID.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.recordAriaObservedLeadEvent(
                        tenantId = tenantId,
                        actorAccountId = access.value.accountId,
                        request = request,
                        cpInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "ARIA_LEAD_RECORD_INVALID",
                    message = error.message ?: "Failed to record ARIA observed lead event",
                )
            }
        }
    }

suspend fun AccountAuthCoordinator.evaluateAriaExperiment(
    tenantId: String,
    request: AriaEvaluateExperimentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            runCatching {
                // Evaluation returns the whole ARIA workspace, not a separate evaluation result;
                // failures map to 400 ARIA_EXPERIMENT_EVALUATION_INVALID.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.evaluateAriaExperiment(
                        tenantId = tenantId,
                        actorAccountId = access.value.accountId,
                        request = request,
                        cpInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "ARIA_EXPERIMENT_EVALUATION_INVALID",
                    message = error.message ?: "Failed to evaluate ARIA experiment",
                )
            }
        }
    }

suspend fun AccountAuthCoordinator.commissionExecutiveFromAria(
    tenantId: String,
    request: AriaCommissionExecutiveRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            runCatching {
                // Commissioning is started from the ARIA side and returns the ARIA workspace;
                // failures map to 400 ARIA_EXECUTIVE_COMMISSION_INVALID.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.commissionExecutiveFromAria(
                        tenantId = tenantId,
                        actorAccountId = access.value.accountId,
                        request = request,
                        cpInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "ARIA_EXECUTIVE_COMMISSION_INVALID",
                    message = error.message ?: "Failed to commission executive from ARIA",
                )
            }
        }
    }

suspend fun AccountAuthCoordinator.updateAriaFounderControls(
    tenantId: String,
    request: AriaUpdateFounderControlsRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    // The authorizer is called with named arguments; the Failure branch returns early and Success
    // yields the caller.
    val authorized = when (val authResult = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "aria",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )) {
        is AccountAuthControlPlaneResult.Failure -> return authResult
        is AccountAuthControlPlaneResult.Success -> authResult.value
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // fold builds the result from both outcomes in one expression: success wraps the workspace,
    // and failure becomes 400 ARIA_FOUNDER_CONTROLS_INVALID.
    return runCatching {
        HostRuntime.ezraAriaGrowthPortalService.updateAriaFounderControls(
            tenantId = tenantId,
            actorAccountId = authorized.accountId,
            request = request,
            cpInput = cpInput,
        )
    }.fold(
        onSuccess = { AccountAuthControlPlaneResult.Success(it) },
        onFailure = { AccountAuthControlPlaneResult.Failure(400, "ARIA_FOUNDER_CONTROLS_INVALID", it.message ?: "Failed to update ARIA founder controls") },
    )
}

suspend fun AccountAuthCoordinator.queryAriaMemory(
    tenantId: String,
    request: AriaMemoryQueryRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaMemoryQueryAnswer> {
    // Only failure matters here, because the caller's identity is not passed to the memory query.
    when (val authResult = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "aria",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )) {
        is AccountAuthControlPlaneResult.Failure -> return authResult
        is AccountAuthControlPlaneResult.Success -> Unit
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return runCatching {
        // Only request.question reaches queryAriaMemory, along with tenantId and the growth input;
        // failures map to 400 ARIA_MEMORY_QUERY_INVALID.
        HostRuntime.ezraAriaGrowthPortalService.queryAriaMemory(
            tenantId = tenantId,
            question = request.question,
            cpInput = cpInput,
        )
    }.fold(
        onSuccess = { AccountAuthControlPlaneResult.Success(it) },
        onFailure = { AccountAuthControlPlaneResult.Failure(400, "ARIA_MEMORY_QUERY_INVALID", it.message ?: "Failed to query ARIA executive memory") },
    )
}

// Tries the ezra, aria and rhys portals in turn; if none grants access, the ezra failure is returned.
private suspend fun AccountAuthCoordinator.authorizeAnyGrowthCollaborationExecutive(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AccountAuthCoordinator.AuthorizedExecutivePortalCaller> {
    // The ezra result is kept in a variable because it is needed both here and after the loop.
    val ezraAuth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "ezra",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    // A granted ezra check ends the search; aria and rhys are not checked at all.
    if (ezraAuth is AccountAuthControlPlaneResult.Success) {
        return ezraAuth
    }
    // The order is ezra, aria, rhys, and each is a full authorizeExecutivePortalAccess call, so a
    // caller refused everywhere costs three checks. The return inside forEach is a non-local
    // return from this function, which inline forEach permits.
    listOf("aria", "rhys").forEach { portal ->
        val authorized = authorizeExecutivePortalAccess(
            tenantId = tenantId,
            portal = portal,
            hostedCaller = hostedCaller,
            callerAuthorization = callerAuthorization,
        )
        // The first portal that grants access supplies the AuthorizedExecutivePortalCaller that is
        // returned, so accountId and correlationId come from that portal's check.
        if (authorized is AccountAuthControlPlaneResult.Success) {
            return authorized
        }
    }
    return ezraAuth
}

suspend fun AccountAuthCoordinator.loadRhysPortalLegacyWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    when (val authResult = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )) {
        is AccountAuthControlPlaneResult.Failure -> return authResult
        is AccountAuthControlPlaneResult.Success -> Unit
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // Builds the workspace through rhysRevenuePortalService and returns RhysWorkspaceState.
    // loadRhysWorkspace below uses rhysRevenueExecutiveService and returns
    // RhysRevenueWorkspaceState; both are gated by the same 'rhys' portal check.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.rhysRevenuePortalService.rhysWorkspace(
            tenantId = tenantId,
            growthInput = cpInput,
        ),
    )
}

// RHYS commercial operations: each authorizes the caller for the "rhys" portal, loads the
// control-plane growth input and calls the revenue portal service, mapping errors to a 400 failure.

suspend fun AccountAuthCoordinator.qualifyRhysOpportunity(
    tenantId: String,
    request: RhysQualifyOpportunityRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    // Failure is the first branch here; returning it ends the function before any growth input is
    // fetched.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> auth.value
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // Positional arguments: tenantId, the caller's accountId, the request and the growth
        // input; failures become 400 RHYS_QUALIFICATION_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.qualifyOpportunity(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_QUALIFICATION_INVALID", error.message ?: "Failed to qualify RHYS opportunity")
    }
}

suspend fun AccountAuthCoordinator.advanceRhysOpportunityStage(
    tenantId: String,
    request: RhysAdvanceStageRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> auth.value
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // Stage advance goes through the portal service, while transitionRhysOpportunityStage
        // below goes through the executive service. Failures here become 400
        // RHYS_STAGE_ADVANCE_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.advanceOpportunityStage(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_STAGE_ADVANCE_INVALID", error.message ?: "Failed to advance RHYS opportunity stage")
    }
}

suspend fun AccountAuthCoordinator.createRhysProposal(
    tenantId: String,
    request: RhysCreateProposalRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> auth.value
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // This proposal path uses the portal service and growth input, unlike draftRhysProposal
        // below; failures become 400 RHYS_PROPOSAL_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.createProposal(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_PROPOSAL_INVALID", error.message ?: "Failed to create RHYS commercial proposal")
    }
}

suspend fun AccountAuthCoordinator.decideRhysApproval(
    tenantId: String,
    request: RhysDecideApprovalRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> auth.value
    }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // The service method is decideCommercialApproval; failures become 400
        // RHYS_APPROVAL_DECISION_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.decideCommercialApproval(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_APPROVAL_DECISION_INVALID", error.message ?: "Failed to decide RHYS commercial approval")
    }
}

suspend fun AccountAuthCoordinator.commissionPartnerExecutiveFromRhys(
    tenantId: String,
    request: RhysCommissionPartnerExecutiveRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    // let with a non-local return: a Failure leaves the function; otherwise the cast yields the
    // caller, and the early return guarantees the result is a Success.
    val authed = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
        .let { result -> if (result is AccountAuthControlPlaneResult.Failure) return result else (result as AccountAuthControlPlaneResult.Success).value }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // This service method names its growth parameter controlPlaneGrowthInput, not cpInput;
        // failures become 400 RHYS_COLLAB_COMMISSION_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.commissionPartnerExecutive(
                tenantId = tenantId,
                accountId = authed.accountId,
                request = request,
                controlPlaneGrowthInput = cpInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "RHYS_COLLAB_COMMISSION_INVALID",
            message = error.message ?: "Failed to commission partner executive from RHYS"
        )
    }
}

suspend fun AccountAuthCoordinator.recordRhysWinLossLearning(
    tenantId: String,
    request: RhysRecordWinLossLearningRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    val authed = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
        .let { result -> if (result is AccountAuthControlPlaneResult.Failure) return result else (result as AccountAuthControlPlaneResult.Success).value }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // Win/loss learning goes to the portal service with the caller's accountId; failures
        // become 400 RHYS_LEARNING_RECORD_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.recordWinLossLearning(
                tenantId = tenantId,
                accountId = authed.accountId,
                request = request,
                controlPlaneGrowthInput = cpInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "RHYS_LEARNING_RECORD_INVALID",
            message = error.message ?: "Failed to record RHYS win/loss learning"
        )
    }
}

suspend fun AccountAuthCoordinator.queryRhysMemory(
    tenantId: String,
    request: RhysMemoryQueryRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysMemoryQueryAnswer> {
    // The let lambda returns Unit unless the result is a Failure, which is returned from the
    // function. The caller value is never extracted because the memory query takes no account id.
    authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
        .let { result -> if (result is AccountAuthControlPlaneResult.Failure) return result }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // Like the ARIA memory query, only request.question reaches the service; failures become
        // 400 RHYS_MEMORY_QUERY_INVALID.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.queryRhysMemory(
                tenantId = tenantId,
                question = request.question,
                cpInput = cpInput
            )
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "RHYS_MEMORY_QUERY_INVALID",
            message = error.message ?: "Failed to query RHYS commercial memory"
        )
    }
}

/**
 * block is an ordinary non-suspending lambda that runs synchronously inside the try. The
 * validation clause must stay before the Throwable clause; otherwise the general handler would
 * catch JunoValidationException and its own status would be lost.
 */
private fun <T> AccountAuthCoordinator.mapJunoResult(block: () -> T): AccountAuthControlPlaneResult<T> {
    return try {
        AccountAuthControlPlaneResult.Success(block())
    } catch (error: JunoValidationException) {
        // A JunoValidationException keeps its httpStatus, the code is fixed to
        // JUNO_VALIDATION_ERROR, and the exception's message is passed through.
        AccountAuthControlPlaneResult.Failure(
            status = error.httpStatus,
            code = "JUNO_VALIDATION_ERROR",
            message = error.message
        )
    } catch (error: Throwable) {
        // Every other throwable becomes 400 JUNO_OPERATION_ERROR, with fixed fallback text when
        // the message is null.
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "JUNO_OPERATION_ERROR",
            message = error.message ?: "JUNO operation failed"
        )
    }
}

/**
 * Unlike the other JUNO functions, hostedCaller and callerAuthorization have no defaults here and
 * dataMode is required, so every caller passes all four explicitly.
 */
suspend fun AccountAuthCoordinator.loadJunoWorkspace(
    tenantId: String,
    dataMode: JunoDataMode,
    hostedCaller: HostedAccountCaller?,
    callerAuthorization: String?
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "juno",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // The caller's accountId is passed as actorUserId, and its correlationId travels with
            // the workspace read.
            HostRuntime.junoRelationshipExecutiveService.workspace(
                tenantId = tenantId,
                mode = dataMode,
                actorUserId = auth.value.accountId,
                correlationId = auth.value.correlationId
            )
        }
    }

internal suspend fun AccountAuthCoordinator.loadJunoRelationshipDetail(
    tenantId: String,
    relationshipId: String,
    dataMode: JunoDataMode = JunoDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipDetailDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Detail lookup passes only tenantId, relationshipId and dataMode; dataMode defaults
            // to LIVE, and the caller's identity is not forwarded.
            HostRuntime.junoRelationshipExecutiveService.relationshipDetail(tenantId, relationshipId, dataMode)
        }
    }
}

internal suspend fun AccountAuthCoordinator.upsertJunoRelationship(
    tenantId: String,
    request: JunoUpsertRelationshipRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // The write and a fresh workspace read run in one mapped block, so the response shows
            // the relationship after the upsert. If the upsert throws, the read is skipped; if the
            // read throws after a successful upsert, the write stands but a Failure is returned.
            HostRuntime.junoRelationshipExecutiveService.upsertRelationship(tenantId, request, actorId = authorization.value.accountId)
            // The workspace is read in the request's dataMode, not a fixed mode, with the caller's
            // accountId and correlationId.
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.updateJunoRelationshipGovernance(
    tenantId: String,
    relationshipId: String,
    request: JunoUpdateRelationshipGovernanceRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Governance updates are keyed by relationshipId from the path plus the request, with
            // the caller's accountId as actor.
            HostRuntime.junoRelationshipExecutiveService.updateRelationshipGovernance(
                tenantId = tenantId,
                relationshipId = relationshipId,
                request = request,
                actorId = authorization.value.accountId,
            )
            // Only the value of this second call is returned; whatever the governance update
            // returns is discarded.
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.recordJunoRelationshipInteraction(
    tenantId: String,
    request: JunoRecordInteractionRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Interaction recording follows the same write-then-read pattern, and the block's
            // value is the workspace from the last call.
            HostRuntime.junoRelationshipExecutiveService.recordInteraction(tenantId, request, actorId = authorization.value.accountId)
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.createJunoHandoff(
    tenantId: String,
    request: JunoCreateHandoffRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // createHandoff's return value is discarded; the caller receives the refreshed
            // workspace in the request's dataMode.
            HostRuntime.junoRelationshipExecutiveService.createHandoff(tenantId, request, actorId = authorization.value.accountId)
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

suspend fun AccountAuthCoordinator.invokeJunoTool(
    tenantId: String,
    request: JunoToolInvocationRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<JunoToolInvocationResultDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapJunoResult {
                // Tool invocation returns its own result DTO without a workspace refresh;
                // accountId and correlationId identify the caller.
                HostRuntime.junoRelationshipExecutiveService.invokeTool(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

suspend fun AccountAuthCoordinator.consultJuno(
    tenantId: String,
    request: JunoConsultRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<JunoConsultationResponseDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapJunoResult {
                // Consultation also returns its own response DTO rather than a workspace, mapped
                // through mapJunoResult like the other JUNO calls.
                HostRuntime.junoRelationshipExecutiveService.consult(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

// Validation errors keep their own HTTP status; any other failure becomes a 400.
private fun <T> AccountAuthCoordinator.mapOrionResult(block: () -> T): AccountAuthControlPlaneResult<T> =
    try {
        // The block runs synchronously, and its value is wrapped on success.
        AccountAuthControlPlaneResult.Success(block())
    } catch (ex: OrionValidationException) {
        // Checked before the Throwable clause so the ORION validation status is kept; the code is
        // fixed to ORION_VALIDATION_ERROR.
        AccountAuthControlPlaneResult.Failure(
            status = ex.httpStatus,
            code = "ORION_VALIDATION_ERROR",
            message = ex.message
        )
    } catch (ex: Throwable) {
        // The fallback text applies only when the exception message is null.
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "ORION_OPERATION_ERROR",
            message = ex.message ?: "ORION operation failed"
        )
    }

suspend fun AccountAuthCoordinator.loadOrionWorkspace(
    tenantId: String,
    dataMode: OrionDataMode = OrionDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                // dataMode defaults to LIVE in the signature, and the caller's accountId and
                // correlationId go with the workspace read.
                HostRuntime.orionIntelligenceExecutiveService.workspace(
                    tenantId = tenantId,
                    dataMode = dataMode,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

suspend fun AccountAuthCoordinator.loadOrionEntityDetail(
    tenantId: String,
    entityId: String,
    dataMode: OrionDataMode = OrionDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionEntityDetailDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                // Entity detail passes no actor or correlation id, only tenant, entityId and
                // dataMode.
                HostRuntime.orionIntelligenceExecutiveService.entityDetail(
                    tenantId = tenantId,
                    entityId = entityId,
                    dataMode = dataMode
                )
            }
    }

suspend fun AccountAuthCoordinator.registerOrionSource(
    tenantId: String,
    request: OrionRegisterSourceRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                // registerSource's return value is discarded; the block's value is the workspace
                // from the next call.
                HostRuntime.orionIntelligenceExecutiveService.registerSource(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId
                )
                // The workspace is reread in the request's dataMode after registration, so the
                // response reflects the state after the write; if registration throws, this read
                // never runs.
                HostRuntime.orionIntelligenceExecutiveService.workspace(
                    tenantId = tenantId,
                    dataMode = request.dataMode,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

// Each Orion entry point authorizes the caller for the executive portal, then runs one
// Orion operation and maps the outcome to a result.
@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.recordOrionClaim(
    tenantId: String,
    request: OrionRecordClaimRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> {
    // The authorizer is called positionally inside the when subject, and the Failure is passed
    // back as the value of the returned when.
    return when (
        val auth = authorizeExecutivePortalAccess(
            tenantId,
            "orion",
            hostedCaller,
            callerAuthorization,
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapOrionResult {
            // recordClaim gets no correlation id, while the workspace read that follows does.
            HostRuntime.orionIntelligenceExecutiveService.recordClaim(
                tenantId = tenantId,
                request = request,
                actorId = auth.value.accountId,
            )
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}

@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.runOrionResearch(
    tenantId: String,
    request: OrionRunBoundedResearchRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> {
    return when (
        val auth = authorizeExecutivePortalAccess(
            tenantId,
            "orion",
            hostedCaller,
            callerAuthorization,
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapOrionResult {
            // Bounded research receives the correlationId as well, unlike claim recording and
            // handoff creation.
            HostRuntime.orionIntelligenceExecutiveService.runBoundedResearch(
                tenantId = tenantId,
                request = request,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
            // Reread in request.dataMode so the response reflects the state after the research
            // call; a failed research run skips this read.
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}

@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.createOrionHandoff(
    tenantId: String,
    request: OrionCreateHandoffRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> {
    return when (
        val auth = authorizeExecutivePortalAccess(
            tenantId,
            "orion",
            hostedCaller,
            callerAuthorization,
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapOrionResult {
            // Handoff creation gets the caller's accountId as actor but no correlation id.
            HostRuntime.orionIntelligenceExecutiveService.createHandoff(
                tenantId = tenantId,
                request = request,
                actorId = auth.value.accountId,
            )
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}

@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.invokeOrionTool(
    tenantId: String,
    request: OrionToolInvocationRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionToolInvocationResultDto> {
    return when (
        val auth = authorizeExecutivePortalAccess(
            tenantId,
            "orion",
            hostedCaller,
            callerAuthorization,
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapOrionResult {
            // Returns the tool result DTO directly; no workspace is reread after a tool call.
            HostRuntime.orionIntelligenceExecutiveService.invokeTool(
                tenantId = tenantId,
                request = request,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}

@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.consultOrion(
    tenantId: String,
    request: OrionConsultRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionConsultationResponseDto> {
    return when (
        val auth = authorizeExecutivePortalAccess(
            tenantId,
            "orion",
            hostedCaller,
            callerAuthorization,
        )
    ) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapOrionResult {
            // Consultation returns OrionConsultationResponseDto without a workspace refresh.
            HostRuntime.orionIntelligenceExecutiveService.consult(
                tenantId = tenantId,
                request = request,
                actorId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}

/**
 * Returns the Pair produced by the chosen service unchanged; spoofedFounderHeader defaults to
 * false and execId to soren.
 */
suspend fun AccountAuthCoordinator.handleSorenPortalRequest(
    tenantId: String,
    method: String,
    subPath: String,
    modeParam: String?,
    bodyText: String?,
    spoofedFounderHeader: Boolean = false,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
    execId: String = "soren"
): AccountAuthControlPlaneResult<Pair<Int, String>> {
// execId is the portal name checked, so an axiom request needs axiom access rather than soren
// access, and whatever execId a caller supplies is authorized against that same portal before
// anything runs.
when (val auth = authorizeExecutivePortalAccess(
    tenantId,
    execId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> {
        val authorized = auth.value
        // The axiom executive has its own service; every other exec id is served by Soren.
        if (execId == "axiom") {
            // The axiom service gets the caller's accountId, a fixed false, the raw method,
            // subPath, modeParam and body text, and the spoofedFounderHeader value as received.
            return AccountAuthControlPlaneResult.Success(
                HostRuntime.axiomTechnologyExecutiveService.handleApi(
                    tenantId,
                    authorized.accountId,
                    false,
                    method,
                    subPath,
                    modeParam,
                    bodyText,
                    spoofedFounderHeader,
                )
            )
        }
        // The principal always gets only CUSTOMER_MEMBER with isFounder off, so the spoofed
        // founder header is only recorded as callerSelectedFounderFlag and never widens the roles.
        val sp = SorenSecurityPrincipal(
            actorId = authorized.accountId,
            tenantId = tenantId,
            roles = setOf("CUSTOMER_MEMBER"),
            authenticated = true,
            isFounder = false,
            callerSelectedFounderFlag = spoofedFounderHeader,
        )
        // The Soren service receives the principal built above instead of the raw caller, plus the
        // request's method, subPath, modeParam and body text.
        return AccountAuthControlPlaneResult.Success(
            HostRuntime.sorenSecurityExecutiveService.handleApi(
                principal = sp,
                tenantId = tenantId,
                // Not the admin (Founder HQ) path: this is the customer portal.
                isCustomerPortal = true,
                method = method,
                subPath = subPath,
                modeParam = modeParam,
                bodyText = bodyText,
            )
        )
    }
}
}

/**
 * Read-only and accepted through any of the growth collaboration portals;
 * getOperatingSystemSnapshot takes just tenantId and is not guarded, so an exception from it
 * propagates.
 */
suspend fun AccountAuthCoordinator.loadExecutiveOperatingSystemSnapshot(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<ExecutiveOperatingSystemSnapshotDto> {
when (val auth = authorizeAnyGrowthCollaborationExecutive(
    tenantId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> Unit
}
return AccountAuthControlPlaneResult.Success(
    HostRuntime.executiveOperatingSystemService.getOperatingSystemSnapshot(tenantId)
)
}

suspend fun AccountAuthCoordinator.createExecutiveCommonHandoff(
    tenantId: String,
    request: CreateCommonHandoffRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CommonExecutiveHandoffContractDto> {
when (val auth = authorizeAnyGrowthCollaborationExecutive(
    tenantId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> Unit
}
// createCommonHandoff receives tenantId and the request but no actor; failures become 400
// EXECUTIVE_OS_HANDOFF_INVALID.
return try {
    AccountAuthControlPlaneResult.Success(
        HostRuntime.executiveOperatingSystemService.createCommonHandoff(tenantId, request)
    )
} catch (error: Throwable) {
    AccountAuthControlPlaneResult.Failure(
        400,
        "EXECUTIVE_OS_HANDOFF_INVALID",
        error.message ?: "Failed to create executive handoff"
    )
}
}

suspend fun AccountAuthCoordinator.queryExecutiveMemoryCoherence(
    tenantId: String,
    request: MemoryCoherenceQueryRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EntityMemoryCoherenceViewDto> {
when (val auth = authorizeAnyGrowthCollaborationExecutive(
    tenantId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> Unit
}
// Any failure of the coherence query becomes 400 EXECUTIVE_OS_MEMORY_QUERY_INVALID.
return try {
    AccountAuthControlPlaneResult.Success(
        HostRuntime.executiveOperatingSystemService.queryEntityMemoryCoherence(tenantId, request)
    )
} catch (error: Throwable) {
    AccountAuthControlPlaneResult.Failure(
        400,
        "EXECUTIVE_OS_MEMORY_QUERY_INVALID",
        error.message ?: "Failed to query executive memory coherence"
    )
}
}

suspend fun AccountAuthCoordinator.loadExecutiveCollaborationState(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<ExecutiveCollaborationState> {
when (val auth = authorizeAnyGrowthCollaborationExecutive(
    tenantId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> Unit
}
// Growth input is fetched only after one of the collaboration portals grants access.
val cpInput = fetchControlPlaneGrowthInput(
    tenantId,
    hostedCaller,
    callerAuthorization
)
// collaborationState is read from the growth portal service without a guard, so an exception
// propagates.
return AccountAuthControlPlaneResult.Success(
    HostRuntime.ezraAriaGrowthPortalService.collaborationState(
        tenantId,
        cpInput
    )
)
}

/**
 * CALDER acquisition coordination, gated by the growth collaboration executive check.
 */
suspend fun AccountAuthCoordinator.coordinateCalderAcquisitionCampaign(
    tenantId: String,
    request: CoordinateCampaignRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<ExecutiveCollaborationState> {
    // Access is decided by the growth collaboration portals rather than the calder portal, so a
    // caller with access only to calder is refused here.
    val auth = authorizeAnyGrowthCollaborationExecutive(tenantId, hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // The caller comes from whichever portal granted access, and its accountId becomes
    // actorAccountId.
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // Failures become 400 EXECUTIVE_COLLABORATION_ERROR, a code no other operation in this file
    // uses.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.coordinateCalderAcquisitionCampaign(
                tenantId = tenantId,
                actorAccountId = authorized.accountId,
                request = request,
                cpInput = cpInput,
            ),
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "EXECUTIVE_COLLABORATION_ERROR",
            message = ex.message ?: "Failed to coordinate CALDER acquisition campaign",
        )
    }
}

suspend fun AccountAuthCoordinator.loadRhysWorkspace(
    tenantId: String,
    dataMode: RhysDataMode = RhysDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    // mapRhysResult is defined further down; it turns RhysRevenueValidationException into its own
    // status and code and any other throwable into 400. dataMode defaults to LIVE.
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = dataMode,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.upsertRhysAccount(
    tenantId: String,
    request: RhysCreateAccountRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    return mapRhysResult {
        // upsertAccount also receives the correlationId, which the lead and opportunity writes
        // below do not.
        HostRuntime.rhysRevenueExecutiveService.upsertAccount(
            tenantId = tenantId,
            request = request,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
        // The refreshed workspace is always read in LIVE mode, because this operation takes no
        // dataMode parameter.
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.addRhysStakeholder(
    tenantId: String,
    request: RhysCreateStakeholderRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    return mapRhysResult {
        // addStakeholder gets tenant, request and actor only, and its return value is discarded.
        HostRuntime.rhysRevenueExecutiveService.addStakeholder(
            tenantId = tenantId,
            request = request,
            actorId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

/**
 * Unlike the JUNO and ORION mappers, the validation branch keeps the exception's own code as well
 * as its status, so each RHYS validation error can carry a distinct code.
 */
private fun <T> AccountAuthCoordinator.mapRhysResult(
    block: () -> T,
): AccountAuthControlPlaneResult<T> = try {
    AccountAuthControlPlaneResult.Success(block())
} catch (ex: RhysRevenueValidationException) {
    // Status, code and message all come from the RhysRevenueValidationException.
    AccountAuthControlPlaneResult.Failure(
        status = ex.httpStatus,
        code = ex.code,
        message = ex.message,
    )
} catch (ex: Throwable) {
    // Any other throwable becomes 400 RHYS_OPERATION_ERROR.
    AccountAuthControlPlaneResult.Failure(
        status = 400,
        code = "RHYS_OPERATION_ERROR",
        message = ex.message ?: "RHYS operation failed",
    )
}

// Rhys revenue operations of the executive portal: each one authorizes the caller, runs one
// executive service call, and returns the refreshed live workspace.

suspend fun AccountAuthCoordinator.createRhysLead(
    tenantId: String,
    request: RhysCreateLeadRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    // Authorization for the 'rhys' portal uses named arguments, and the result is split in the
    // next statement.
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    // Failure returns early; Success yields the caller, whose accountId and correlationId are used
    // inside the mapped block.
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        // The lead is created first; if that throws, the workspace read is skipped and
        // mapRhysResult returns the Failure.
        HostRuntime.rhysRevenueExecutiveService.createLead(
            tenantId = tenantId,
            request = request,
            actorId = authorized.accountId,
        )
        // The block's value, and so the response, is this LIVE workspace read, not the value
        // returned by lead creation.
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.createRhysOpportunity(
    tenantId: String,
    request: RhysCreateOpportunityRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        // Opportunity creation passes no correlation id, and its result is replaced by the
        // workspace read that follows.
        HostRuntime.rhysRevenueExecutiveService.createOpportunity(
            tenantId = tenantId,
            request = request,
            actorId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.transitionRhysOpportunityStage(
    tenantId: String,
    opportunityId: String,
    request: RhysTransitionStageRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        // opportunityId from the path and the request body together identify the opportunity and
        // describe its stage change.
        HostRuntime.rhysRevenueExecutiveService.transitionOpportunityStage(
            tenantId = tenantId,
            opportunityId = opportunityId,
            request = request,
            actorId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.draftRhysProposal(
    tenantId: String,
    request: RhysDraftProposalRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        // draftProposal uses the executive service and no growth input, and its errors pass
        // through mapRhysResult, unlike createRhysProposal above.
        HostRuntime.rhysRevenueExecutiveService.draftProposal(
            tenantId = tenantId,
            request = request,
            actorId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.updateRhysProposalStatus(
    tenantId: String,
    proposalId: String,
    request: RhysUpdateProposalStatusRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        // proposalId and request go to updateProposalStatus with the caller as actor, and the LIVE
        // workspace read follows.
        HostRuntime.rhysRevenueExecutiveService.updateProposalStatus(
            tenantId = tenantId,
            proposalId = proposalId,
            request = request,
            actorId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            actorId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

suspend fun AccountAuthCoordinator.updateRhysActionStatus(
    tenantId: String,
    actionId: String,
    request: RhysUpdateActionStatusRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            mapRhysResult {
                // Positional arguments: tenantId, actionId, request and accountId; if this call
                // throws, the workspace read is skipped.
                HostRuntime.rhysRevenueExecutiveService
                    .updateActionStatus(tenantId, actionId, request, authorized.accountId)
                // Return the refreshed live workspace after the status change.
                HostRuntime.rhysRevenueExecutiveService
                    .workspace(tenantId, RhysDataMode.LIVE, authorized.accountId, authorized.correlationId)
            }
        }
    }

suspend fun AccountAuthCoordinator.invokeRhysTool(
    tenantId: String,
    request: RhysToolInvocationRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysToolInvocationResult> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            mapRhysResult {
                // Tool invocation returns the tool result directly, without a workspace refresh.
                HostRuntime.rhysRevenueExecutiveService
                    .invokeTool(tenantId, request, authorized.accountId, authorized.correlationId)
            }
        }
    }

suspend fun AccountAuthCoordinator.consultRhys(
    tenantId: String,
    request: RhysConsultRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysConsultResponse> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            mapRhysResult {
                // consultRhys returns the consultation response; the correlationId is passed along
                // with the caller's accountId.
                HostRuntime.rhysRevenueExecutiveService
                    .consultRhys(tenantId, request, authorized.accountId, authorized.correlationId)
            }
        }
    }

/**
 * Builds the prompt, a lazy fallback and a reply resolver for one executive; only ezra and aria
 * trigger a growth-input fetch.
 */
suspend fun AccountAuthCoordinator.resolveExecutivePortalContext(
    tenantId: String,
    executive: CanonicalExecutiveEntry,
    message: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountExecutivePortalContext {
    // Ezra and Aria use live control-plane growth input when available, otherwise the service default.
    val ezraAriaContext =
        when (executive.id) {
            "ezra" -> {
                // The ezra and aria branches are exclusive, so at most one growth-input fetch
                // happens per call.
                val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
                if (cpInput != null) {
                    // The consultation context is a Pair: its first value becomes the prompt and
                    // its second value the fallback text further down.
                    HostRuntime.ezraAriaGrowthPortalService.buildEzraConsultationContext(tenantId, message, cpInput)
                } else {
                    HostRuntime.ezraAriaGrowthPortalService.buildEzraConsultationContext(tenantId, message)
                }
            }
            "aria" -> {
                val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
                if (cpInput != null) {
                    HostRuntime.ezraAriaGrowthPortalService.buildAriaConsultationContext(tenantId, message, cpInput)
                } else {
                    HostRuntime.ezraAriaGrowthPortalService.buildAriaConsultationContext(tenantId, message)
                }
            }
            else -> null
        }
    // Specific ids are checked before ezraAriaContext, so calder, rhys, juno, orion, soren and
    // axiom take the service's prompt, while ezra and aria use the context's first value. Any
    // other executive gets the name-tagged message: name X and message hi give '[X] hi'.
    val prompt =
        when {
            executive.id == "calder" ->
                HostRuntime.calderPortalService.buildConversationGroundingPrompt(tenantId, message)
            executive.id == "rhys" ->
                HostRuntime.rhysRevenueExecutiveService.buildConversationGroundingPrompt(tenantId, message)
            executive.id == "juno" ->
                HostRuntime.junoRelationshipExecutiveService.buildConversationGroundingPrompt(tenantId, message)
            executive.id == "orion" ->
                HostRuntime.orionIntelligenceExecutiveService.buildConversationGroundingPrompt(tenantId, message)
            // soren and axiom build their prompt here with false, and their fallback below with
            // true, from the same method.
            executive.id == "soren" ->
                HostRuntime.sorenSecurityExecutiveService.buildConversationPrompt(tenantId, message, false)
            executive.id == "axiom" ->
                HostRuntime.axiomTechnologyExecutiveService.buildConversationPrompt(tenantId, message, false)
            ezraAriaContext != null -> ezraAriaContext.first
            else -> "[${executive.name}] $message"
        }
    // The fallback is a lambda, so its service call runs only when it is invoked, for example by
    // the reply resolver, and not while the context is built.
    val fallback: () -> String? = {
        when {
            executive.id == "calder" ->
                HostRuntime.calderPortalService.buildDeterministicFallbackResponse(tenantId, message)
            executive.id == "rhys" ->
                HostRuntime.rhysRevenueExecutiveService.buildDeterministicFallbackResponse(tenantId, message)
            executive.id == "juno" ->
                HostRuntime.junoRelationshipExecutiveService.buildDeterministicFallbackResponse(tenantId, message)
            executive.id == "orion" ->
                HostRuntime.orionIntelligenceExecutiveService.buildDeterministicFallbackResponse(tenantId, message)
            executive.id == "soren" ->
                HostRuntime.sorenSecurityExecutiveService.buildConversationPrompt(tenantId, message, true)
            executive.id == "axiom" ->
                HostRuntime.axiomTechnologyExecutiveService.buildConversationPrompt(tenantId, message, true)
            else -> ezraAriaContext?.second
        }
    }
    // The resolver keeps any non-blank reply. A blank reply is replaced by the fallback, or by an
    // empty string when the fallback returns null, as it does for an executive id outside the
    // listed cases.
    return AccountExecutivePortalContext(prompt, fallback) { rawReply ->
        rawReply.takeIf { it.isNotBlank() } ?: fallback().orEmpty()
    }
}

/**
 * This overload takes the artifact services and passes the artifact registration as a block to the
 * accountAuthRoutes overload that takes the coordinator and the registration flag.
 */
fun Routing.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    portalArtifactService: AssessmentPortalArtifactService?,
    sorenDeliverableService: SorenServiceDeliverableArtifactService?,
    reportRendererGateway: AssessmentReportRendererGateway?,
    generatedReportArtifactService: GeneratedAssessmentReportArtifactService?,
    nativeRegistrationEnabled: Boolean,
) {
    accountAuthRoutes(coordinator, nativeRegistrationEnabled) {
        // Arguments follow accountArtifactRoutes' parameter order, which puts
        // sorenDeliverableService last, not this function's order; any of them may be null.
        accountArtifactRoutes(
            portalArtifactService,
            reportRendererGateway,
            generatedReportArtifactService,
            sorenDeliverableService,
        )
    }
}

/**
 * The staff variant offers only the two listing GETs, without the execute-guard POST of the portal
 * routes.
 */
internal fun Route.staffSorenSecurityRoutes(
    coordinator: AccountAuthCoordinator,
) {
    get("soren-security/agents") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAgents())
    }
    get("soren-security/skills") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAdaptedSkills())
    }
}

/**
 * The portal variant has the same two listing GETs as the staff routes, plus a POST that runs the
 * execution guard.
 */
internal fun Route.portalSorenSecurityRoutes(
    coordinator: AccountAuthCoordinator,
) {
    get("soren-security/agents") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAgents())
    }
    get("soren-security/skills") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAdaptedSkills())
    }
    post("soren-security/execute-guard") {
        // A body that cannot be read as a request is answered with a validation error.
        val request = runCatching { call.receive<HardExecutionGuardRequest>() }.getOrNull()
            ?: run {
                // The error body uses code VALIDATION_ERROR with status 400.
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Invalid tool execution request"))
                // return@post ends the handler after the 400, so the guard never runs without a
                // parsed request.
                return@post
            }
        // The platform service both verifies and executes, and the handler reads only the allowed
        // flag from its result.
        val result = HostRuntime.sorenSecurityPlatformService.verifyAndExecuteScopedTool(request)
        // Status follows result.allowed, 200 when allowed and 403 otherwise, and the same result
        // object is the body in both cases, so a denied caller still receives the service's
        // result.
        call.respond(if (result.allowed) HttpStatusCode.OK else HttpStatusCode.Forbidden, result)
    }
}

// Helpers for resolving the executive portal reply and for rejecting caller-supplied
// tenant and actor headers on the executive workspace account routes.

// A reply marked "[dev-local]" is replaced by the fallback when the fallback yields one.
private fun resolveExecutivePortalContext(fallback: () -> String?, rawReply: String): String =
    if (rawReply.startsWith("[dev-local]")) fallback() ?: rawReply else rawReply

/**
 * Each optional service adds its routes only when it is present, so no artifact routes are
 * registered when all of them are null.
 */
fun Routing.accountArtifactRoutes(
    portalArtifactService: AssessmentPortalArtifactService? = null,
    reportRendererGateway: AssessmentReportRendererGateway? = null,
    generatedReportArtifactService: GeneratedAssessmentReportArtifactService? = null,
    sorenDeliverableService: SorenServiceDeliverableArtifactService? = null,
) {
    if (portalArtifactService != null) {
        // Portal artifact routes need only portalArtifactService; the Soren deliverable service is
        // passed along even when null.
        assessmentPortalArtifactRoutes(portalArtifactService, sorenDeliverableService)
    }
    // Report routes need both the renderer gateway and the generated report service; when either
    // is null, no report routes are added.
    if (reportRendererGateway != null && generatedReportArtifactService != null) {
        assessmentReportRoutes(reportRendererGateway, generatedReportArtifactService)
    }
}

// Responds 403 and returns true when a tenant header names another tenant or any
// caller-supplied actor identity is present.
internal suspend fun ApplicationCall.rejectSpoofedJunoPortalHeaders(tenantId: String): Boolean {
    // The three tenant headers are tried in order, and the spoof is the first non-blank value
    // that, after trimming, differs from tenantId. Example: with tenantId t1, a header of ' t1 '
    // passes, while t2 in any one of them is refused.
    val spoofedTenant = sequenceOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
    if (spoofedTenant != null) {
        // The status is set before respond so the error body is sent as a 403.
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
        // true tells the route that a response has already been sent and it must stop handling the
        // call.
        return true
    }
    // Actor values are refused whenever they are non-blank, even when they match the real caller,
    // because identity must come from authorization and not from the request. The actorId query
    // parameter counts as well.
    val spoofedActor = sequenceOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() }
    if (spoofedActor != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
        return true
    }
    // false means no spoofed tenant or actor value was found, and the route may proceed.
    return false
}

/**
 * Applies the same tenant check as the JUNO helper, with a longer list of actor sources.
 */
internal suspend fun ApplicationCall.rejectSpoofedOrionPortalHeaders(tenantId: String): Boolean {
    val spoofedTenant = sequenceOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != tenantId }
    if (spoofedTenant != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_TENANT_DENIED", "Caller-supplied tenant header is never trusted"))
        return true
    }
    // Adds X-Principal-Id and X-Forwarded-User to the JUNO helper's actor sources, so an ORION
    // request carrying either one is refused with 403.
    val spoofedActor = sequenceOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.headers["X-Principal-Id"],
        request.headers["X-Forwarded-User"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() }
    if (spoofedActor != null) {
        response.status(HttpStatusCode.Forbidden)
        respond(ErrorResponse("SPOOFED_ACTOR_DENIED", "Caller-supplied actor identity is never trusted"))
        return true
    }
    return false
}
