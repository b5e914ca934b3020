package app.host.account

import app.host.HostRuntime
import app.host.commercial.CommonExecutiveHandoffContractDto
import app.host.commercial.CreateCommonHandoffRequest
import app.host.commercial.EntityMemoryCoherenceViewDto
import app.host.commercial.ExecutiveCollaborationState
import app.host.commercial.ExecutiveOperatingSystemSnapshotDto
import app.host.commercial.MemoryCoherenceQueryRequest
import app.host.security.SorenSecurityPrincipal

/**
 * Routes a portal request to the axiom service or to Soren, returning the status and body pair
 * those services produce.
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
// Access is checked for this exact execId before anything is dispatched, and a Failure is returned
// to the caller unchanged.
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
        // The principal always gets only CUSTOMER_MEMBER with founderOverride off, so the spoofed
        // founder header is only recorded as spoofedAdminEmail and never widens the roles.
        val sp = SorenSecurityPrincipal(
            userId = authorized.accountId,
            tenantId = tenantId,
            roles = setOf("CUSTOMER_MEMBER"),
            authenticated = true,
            founderOverride = false,
            spoofedAdminEmail = spoofedFounderHeader,
        )
        return AccountAuthControlPlaneResult.Success(
            HostRuntime.sorenSecurityExecutiveService.handleApi(
                principal = sp,
                tenantId = tenantId,
                isAdmin = false,
                method = method,
                subPath = subPath,
                mode = modeParam,
                body = bodyText,
            )
        )
    }
}
}

suspend fun AccountAuthCoordinator.loadExecutiveOperatingSystemSnapshot(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<ExecutiveOperatingSystemSnapshotDto> {
// These operating-system endpoints take no execId, so passing
// authorizeAnyGrowthCollaborationExecutive for any growth collaboration executive is enough.
when (val auth = authorizeAnyGrowthCollaborationExecutive(
    tenantId,
    hostedCaller,
    callerAuthorization
)) {
    is AccountAuthControlPlaneResult.Failure -> return auth
    is AccountAuthControlPlaneResult.Success -> Unit
}
// Unlike the handoff and memory calls, this one is not wrapped, so a service exception propagates
// to the caller.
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
// Runs only after authorization succeeds and reuses the same caller credentials for the
// control-plane fetch.
val cpInput = fetchControlPlaneGrowthInput(
    tenantId,
    hostedCaller,
    callerAuthorization
)
return AccountAuthControlPlaneResult.Success(
    HostRuntime.ezraAriaGrowthPortalService.collaborationState(
        tenantId,
        cpInput
    )
)
}
