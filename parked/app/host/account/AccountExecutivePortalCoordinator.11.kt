package app.host.account

import app.host.HostRuntime
import app.host.commercial.RhysAdvanceStageRequest
import app.host.commercial.RhysCreateProposalRequest
import app.host.commercial.RhysDecideApprovalRequest
import app.host.commercial.RhysQualifyOpportunityRequest
import app.host.commercial.RhysWorkspaceState

// RHYS commercial operations: each authorizes the caller for the "rhys" portal, loads the
// control-plane growth input and calls the revenue portal service, mapping errors to a 400 failure.

suspend fun AccountAuthCoordinator.qualifyRhysOpportunity(
    tenantId: String,
    request: RhysQualifyOpportunityRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    // Authorization runs first and its failure is returned unchanged, so a rejected caller never
    // triggers the control-plane fetch or the service call.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> auth.value
    }
    // This fetch sits outside the try, so an exception from it propagates to the caller instead of
    // becoming the 400 below.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        // The account id comes from the authorization result, never from the request body.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.qualifyOpportunity(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        // Anything thrown by the service call becomes a 400 with this code. When the throwable has
        // no message, the fixed text is used instead.
        AccountAuthControlPlaneResult.Failure(400, "RHYS_QUALIFICATION_INVALID", error.message ?: "Failed to qualify RHYS opportunity")
    }
}

/**
 * Same order as qualification: authorize, fetch growth input, then call the service. Only the
 * error code differs.
 */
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
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.advanceOpportunityStage(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_STAGE_ADVANCE_INVALID", error.message ?: "Failed to advance RHYS opportunity stage")
    }
}

/**
 * Proposal errors report their own code, so callers can tell which operation failed.
 */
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
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.createProposal(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_PROPOSAL_INVALID", error.message ?: "Failed to create RHYS commercial proposal")
    }
}

/**
 * The approval decision follows the same authorize-then-fetch order.
 */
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
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.decideCommercialApproval(tenantId, authorized.accountId, request, cpInput)
        )
    } catch (error: Throwable) {
        AccountAuthControlPlaneResult.Failure(400, "RHYS_APPROVAL_DECISION_INVALID", error.message ?: "Failed to decide RHYS commercial approval")
    }
}
