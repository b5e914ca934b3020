package app.host.account

import app.host.HostRuntime
import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRelationshipWorkspaceStateDto
import app.host.commercial.JunoValidationException
import app.host.commercial.RhysCommissionPartnerExecutiveRequest
import app.host.commercial.RhysMemoryQueryAnswer
import app.host.commercial.RhysMemoryQueryRequest
import app.host.commercial.RhysRecordWinLossLearningRequest
import app.host.commercial.RhysWorkspaceState

suspend fun AccountAuthCoordinator.commissionPartnerExecutiveFromRhys(
    tenantId: String,
    request: RhysCommissionPartnerExecutiveRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<RhysWorkspaceState> {
    val authed = authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
        .let { result -> if (result is AccountAuthControlPlaneResult.Failure) return result else (result as AccountAuthControlPlaneResult.Success).value }
    // Growth input is fetched only after authorization passes, so a rejected caller never triggers
    // this lookup.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.rhysRevenuePortalService.commissionPartnerExecutive(
                tenantId = tenantId,
                accountId = authed.accountId,
                request = request,
                controlPlaneGrowthInput = cpInput
            )
        )
    } catch (error: Throwable) {
        // Any exception from the portal service becomes a 400 with this code. Its message is used
        // when present.
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            errorCode = "RHYS_COLLAB_COMMISSION_INVALID",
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
            errorCode = "RHYS_LEARNING_RECORD_INVALID",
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
    // Only the failure branch matters here. The memory query takes no account id, so the
    // authorized value is discarded.
    authorizeExecutivePortalAccess(tenantId, "rhys", hostedCaller, callerAuthorization)
        .let { result -> if (result is AccountAuthControlPlaneResult.Failure) return result }
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return try {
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
            errorCode = "RHYS_MEMORY_QUERY_INVALID",
            message = error.message ?: "Failed to query RHYS commercial memory"
        )
    }
}

/**
 * Runs the block synchronously and turns its outcome into a control-plane result. The block is not
 * suspend, so it cannot call suspending code.
 */
private fun <T> AccountAuthCoordinator.mapJunoResult(block: () -> T): AccountAuthControlPlaneResult<T> {
    return try {
        AccountAuthControlPlaneResult.Success(block())
    } catch (error: JunoValidationException) {
        AccountAuthControlPlaneResult.Failure(
            status = error.httpStatus,
            errorCode = "JUNO_VALIDATION_ERROR",
            message = error.message
        )
    } catch (error: Throwable) {
        // Any other exception maps to 400. The fallback message covers exceptions without one.
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            errorCode = "JUNO_OPERATION_ERROR",
            message = error.message ?: "JUNO operation failed"
        )
    }
}

/**
 * The workspace is loaded only when the caller holds the "juno" capability. Otherwise the
 * authorization Failure is returned unchanged.
 */
suspend fun AccountAuthCoordinator.loadJunoWorkspace(
    tenantId: String,
    dataMode: JunoDataMode,
    hostedCaller: HostedAccountCaller?,
    callerAuthorization: String?
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        requiredCapability = "juno",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // The account and correlation ids come from the authorization result, never from the
            // caller's parameters.
            HostRuntime.junoRelationshipExecutiveService.workspace(
                tenantId = tenantId,
                dataMode = dataMode,
                accountId = auth.value.accountId,
                correlationId = auth.value.correlationId
            )
        }
    }
