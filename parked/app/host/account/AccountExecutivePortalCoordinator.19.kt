package app.host.account

import app.host.HostRuntime
import app.host.artifact.AssessmentPortalArtifactService
import app.host.artifact.AssessmentReportRendererGateway
import app.host.artifact.GeneratedAssessmentReportArtifactService
import app.host.artifact.SorenServiceDeliverableArtifactService
import app.host.commercial.RhysConsultRequest
import app.host.commercial.RhysConsultResponse
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueWorkspaceState
import app.host.commercial.RhysToolInvocationRequest
import app.host.commercial.RhysToolInvocationResult
import app.host.commercial.RhysUpdateActionStatusRequest
import app.shared.domain.CanonicalExecutiveEntry
import io.ktor.server.routing.Routing

/**
 * Every Rhys entry point authorizes against the "rhys" portal for this tenant before touching the
 * service. An authorization Failure is returned unchanged.
 */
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
                // The update is attributed to the authorized account. The refreshed workspace is
                // always read in LIVE mode, whatever mode the caller used.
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
                // The correlation id from authorization is passed through so the tool call can be
                // traced to this request.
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
                HostRuntime.rhysRevenueExecutiveService
                    .consultRhys(tenantId, request, authorized.accountId, authorized.correlationId)
            }
        }
    }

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
                // Control-plane input is fetched only for Ezra and Aria, one call per request.
                val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
                if (cpInput != null) {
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
    // The explicit executive ids are checked before the Ezra/Aria context. Any other executive
    // gets the message prefixed with its display name, e.g. "[Name] hello".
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
            executive.id == "soren" ->
                HostRuntime.sorenSecurityExecutiveService.buildConversationPrompt(tenantId, message, false)
            executive.id == "axiom" ->
                HostRuntime.axiomTechnologyExecutiveService.buildConversationPrompt(tenantId, message, false)
            // The pair carries the prompt first and the fallback text second; the fallback lambda
            // below reads the second.
            ezraAriaContext != null -> ezraAriaContext.first
            else -> "[${executive.name}] $message"
        }
    // This is a lambda, so the deterministic fallback is built only when a reply needs it. Soren
    // and Axiom have no separate fallback builder, so they reuse buildConversationPrompt with the
    // flag set to true.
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
    // A blank or whitespace-only reply is replaced by the fallback, which is computed only at that
    // point. If the fallback is null, the reply becomes an empty string.
    return AccountExecutivePortalContext(prompt, fallback) { rawReply ->
        rawReply.takeIf { it.isNotBlank() } ?: fallback().orEmpty()
    }
}

fun Routing.accountAuthRoutes(
    coordinator: AccountAuthCoordinator,
    portalArtifactService: AssessmentPortalArtifactService?,
    sorenDeliverableService: SorenServiceDeliverableArtifactService?,
    reportRendererGateway: AssessmentReportRendererGateway?,
    generatedReportArtifactService: GeneratedAssessmentReportArtifactService?,
    nativeRegistrationEnabled: Boolean,
) {
    // The artifact routes are registered inside the account-auth block. The arguments go in a
    // different order from this function's parameters, so keep them matched to
    // accountArtifactRoutes. Each service may be null.
    accountAuthRoutes(coordinator, nativeRegistrationEnabled) {
        accountArtifactRoutes(
            portalArtifactService,
            reportRendererGateway,
            generatedReportArtifactService,
            sorenDeliverableService,
        )
    }
}
