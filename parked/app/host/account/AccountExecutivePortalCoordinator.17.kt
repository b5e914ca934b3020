package app.host.account

import app.host.HostRuntime
import app.host.commercial.CoordinateCampaignRequest
import app.host.commercial.ExecutiveCollaborationState
import app.host.commercial.RhysCreateAccountRequest
import app.host.commercial.RhysCreateStakeholderRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysRevenueValidationException
import app.host.commercial.RhysRevenueWorkspaceState

/**
 * CALDER acquisition coordination, gated by the growth collaboration executive check.
 */
suspend fun AccountAuthCoordinator.coordinateCalderAcquisitionCampaign(
    tenantId: String,
    request: CoordinateCampaignRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<ExecutiveCollaborationState> {
    val auth = authorizeAnyGrowthCollaborationExecutive(tenantId, hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // Treats Success as the only other outcome once a Failure has returned.
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    // Fetched only after authorization succeeds, so a rejected caller never triggers the
    // control-plane fetch.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    // Any exception from the growth portal service becomes a 400 EXECUTIVE_COLLABORATION_ERROR,
    // keeping its message when it has one.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.coordinateCalderAcquisitionCampaign(
                tenantId = tenantId,
                accountId = authorized.accountId,
                request = request,
                inputSource = cpInput,
            ),
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            httpStatus = 400,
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
    // Access is checked against the "rhys" executive portal. The other Rhys operations below use
    // the same check.
    val auth = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val authorized = (auth as AccountAuthControlPlaneResult.Success).value
    return mapRhysResult {
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = dataMode,
            accountId = authorized.accountId,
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
        HostRuntime.rhysRevenueExecutiveService.upsertAccount(
            tenantId = tenantId,
            request = request,
            accountId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
        // The workspace is always reread in LIVE mode after the write, whatever mode the caller
        // last loaded. If this read throws, the upsert has already happened but the caller still
        // gets a Failure.
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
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
        // Unlike upsertAccount, no correlationId is passed to addStakeholder; only the follow-up
        // workspace read carries it.
        HostRuntime.rhysRevenueExecutiveService.addStakeholder(
            tenantId = tenantId,
            request = request,
            accountId = authorized.accountId,
        )
        HostRuntime.rhysRevenueExecutiveService.workspace(
            tenantId = tenantId,
            dataMode = RhysDataMode.LIVE,
            accountId = authorized.accountId,
            correlationId = authorized.correlationId,
        )
    }
}

/**
 * Runs the block and turns any throw into a Failure. A RhysRevenueValidationException keeps its
 * own status, code and message; anything else becomes 400 RHYS_OPERATION_ERROR.
 */
private fun <T> AccountAuthCoordinator.mapRhysResult(
    block: () -> T,
): AccountAuthControlPlaneResult<T> = try {
    AccountAuthControlPlaneResult.Success(block())
} catch (ex: RhysRevenueValidationException) {
    AccountAuthControlPlaneResult.Failure(
        httpStatus = ex.httpStatus,
        code = ex.code,
        message = ex.message,
    )
} catch (ex: Throwable) {
    AccountAuthControlPlaneResult.Failure(
        httpStatus = 400,
        code = "RHYS_OPERATION_ERROR",
        message = ex.message ?: "RHYS operation failed",
    )
}
