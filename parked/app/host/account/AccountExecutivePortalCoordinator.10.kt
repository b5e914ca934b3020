package app.host.account

import app.host.HostRuntime
import app.host.commercial.AriaMemoryQueryAnswer
import app.host.commercial.AriaMemoryQueryRequest
import app.host.commercial.AriaUpdateFounderControlsRequest
import app.host.commercial.AriaWorkspaceState
import app.host.commercial.RhysWorkspaceState

suspend fun AccountAuthCoordinator.updateAriaFounderControls(
    tenantId: String,
    request: AriaUpdateFounderControlsRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    // Only a Success passes through. Its accountId is what the founder-controls update is recorded
    // against.
    val authorized = when (val authResult = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "aria",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )) {
        is AccountAuthControlPlaneResult.Failure -> return authResult
        is AccountAuthControlPlaneResult.Success -> authResult.value
    }
    // Fetched only after authorization succeeds, so a rejected caller never triggers this
    // control-plane read. It sits outside runCatching, so its exceptions are not turned into a
    // 400.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // Any exception from the update becomes a 400 ARIA_FOUNDER_CONTROLS_INVALID, with the
    // exception message or a fixed fallback text.
    return runCatching {
        HostRuntime.ezraAriaGrowthPortalService.updateAriaFounderControls(
            tenantId = tenantId,
            accountId = authorized.accountId,
            request = request,
            growthInput = cpInput,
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
    // The authorized caller is not used here. The check only gates the query, and the question is
    // passed on without the account id.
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
    // Any exception from the query becomes a 400 ARIA_MEMORY_QUERY_INVALID.
    return runCatching {
        HostRuntime.ezraAriaGrowthPortalService.queryAriaMemory(
            tenantId = tenantId,
            question = request.question,
            growthInput = cpInput,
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
    val ezraAuth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portal = "ezra",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    if (ezraAuth is AccountAuthControlPlaneResult.Success) {
        return ezraAuth
    }
    // The aria and rhys checks run only after ezra fails, and the first Success returned wins.
    listOf("aria", "rhys").forEach { portal ->
        val authorized = authorizeExecutivePortalAccess(
            tenantId = tenantId,
            portal = portal,
            hostedCaller = hostedCaller,
            callerAuthorization = callerAuthorization,
        )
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
    // There is no runCatching here, so an exception from rhysWorkspace reaches the caller instead
    // of becoming a Failure.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.rhysRevenuePortalService.rhysWorkspace(
            tenantId = tenantId,
            growthInput = cpInput,
        ),
    )
}
