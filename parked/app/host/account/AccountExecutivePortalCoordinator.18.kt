package app.host.account

import app.host.HostRuntime
import app.host.commercial.RhysCreateLeadRequest
import app.host.commercial.RhysCreateOpportunityRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysDraftProposalRequest
import app.host.commercial.RhysRevenueWorkspaceState
import app.host.commercial.RhysTransitionStageRequest
import app.host.commercial.RhysUpdateProposalStatusRequest

// Rhys revenue operations of the executive portal: each one authorizes the caller, runs one
// executive service call, and returns the refreshed live workspace.

suspend fun AccountAuthCoordinator.createRhysLead(
    tenantId: String,
    request: RhysCreateLeadRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    // Every Rhys operation here authorizes with exec "rhys". Either hostedCaller or
    // callerAuthorization may be null; resolving them is left to the authorizer.
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        exec = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    // A failed authorization is returned as is, so no service call runs for an unauthorized
    // caller.
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    // The lambda's value is its last expression, the LIVE workspace read. The mutation's own
    // return value is dropped, so callers only ever get the refreshed workspace.
    return mapRhysResult {
        // The account id comes from the authorization result and never from the request, so the
        // write is attributed to the authorized account.
        HostRuntime.rhysRevenueExecutiveService.createLead(
            tenantId = tenantId,
            request = request,
            accountId = authorized.accountId,
        )
        // This must stay after the mutation, or the returned workspace would not include the
        // change just made.
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            mode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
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
        exec = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.createOpportunity(
            tenantId = tenantId,
            request = request,
            accountId = authorized.accountId,
        )
        // The correlation id is passed only to this read, not to the mutation before it.
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            mode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

/**
 * The opportunity id is a separate argument from the request body and is handed to the service
 * unchanged.
 */
suspend fun AccountAuthCoordinator.transitionRhysOpportunityStage(
    tenantId: String,
    opportunityId: String,
    request: RhysTransitionStageRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        exec = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.transitionOpportunityStage(
            tenantId = tenantId,
            opportunityId = opportunityId,
            request = request,
            accountId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            mode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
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
        exec = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.draftProposal(
            tenantId = tenantId,
            request = request,
            accountId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            mode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

/**
 * The proposal id is handed to the service unchanged with the status request, after the same
 * authorization as the other operations.
 */
suspend fun AccountAuthCoordinator.updateRhysProposalStatus(
    tenantId: String,
    proposalId: String,
    request: RhysUpdateProposalStatusRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<RhysRevenueWorkspaceState> {
    val access = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        exec = "rhys",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization,
    )
    val authorized = when (access) {
        is AccountAuthControlPlaneResult.Failure -> return access
        is AccountAuthControlPlaneResult.Success -> access.value
    }
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.updateProposalStatus(
            tenantId = tenantId,
            proposalId = proposalId,
            request = request,
            accountId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            mode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}
