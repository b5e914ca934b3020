package app.host.account

import app.host.HostRuntime
import app.host.commercial.OrionConsultRequest
import app.host.commercial.OrionConsultationResponseDto
import app.host.commercial.OrionCreateHandoffRequest
import app.host.commercial.OrionIntelligenceWorkspaceStateDto
import app.host.commercial.OrionRecordClaimRequest
import app.host.commercial.OrionRunBoundedResearchRequest
import app.host.commercial.OrionToolInvocationRequest
import app.host.commercial.OrionToolInvocationResultDto

// Each Orion entry point authorizes the caller for the executive portal, then runs one
// Orion operation and maps the outcome to a result.
@Suppress("LongParameterList")
suspend fun AccountAuthCoordinator.recordOrionClaim(
    tenantId: String,
    request: OrionRecordClaimRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> {
    // An authorization failure is returned unchanged, and no Orion service call is made.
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
            // Only the workspace read below is the lambda's value, so whatever recordClaim returns
            // is discarded and the caller gets the workspace instead. The write runs first so that
            // snapshot is taken after the claim; if recordClaim throws, the workspace is never
            // read.
            HostRuntime.orionIntelligenceExecutiveService.recordClaim(
                tenantId = tenantId,
                request = request,
                accountId = auth.value.accountId,
            )
            // Reading with the request's dataMode keeps the snapshot in the same mode the claim
            // was recorded under.
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                accountId = auth.value.accountId,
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
            // This has the same write-then-read shape as recordOrionClaim. The research result is
            // dropped, and the workspace read afterwards becomes the response.
            HostRuntime.orionIntelligenceExecutiveService.runBoundedResearch(
                tenantId = tenantId,
                request = request,
                accountId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                accountId = auth.value.accountId,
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
            // The handoff result is dropped. The workspace read below runs only after
            // createHandoff returns, and it is what gets mapped.
            HostRuntime.orionIntelligenceExecutiveService.createHandoff(
                tenantId = tenantId,
                request = request,
                accountId = auth.value.accountId,
            )
            HostRuntime.orionIntelligenceExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = request.dataMode,
                accountId = auth.value.accountId,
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
            // Unlike the three write operations above, the tool result itself is the response, and
            // no workspace is reread.
            HostRuntime.orionIntelligenceExecutiveService.invokeTool(
                tenantId = tenantId,
                request = request,
                accountId = auth.value.accountId,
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
            // The consultation response is mapped directly, with no workspace read afterwards.
            HostRuntime.orionIntelligenceExecutiveService.consult(
                tenantId = tenantId,
                request = request,
                accountId = auth.value.accountId,
                correlationId = auth.value.correlationId,
            )
        }
    }
}
