package app.host.account

import app.host.HostRuntime
import app.host.commercial.EzraApprovePostRequest
import app.host.commercial.EzraAuditDraftRequest
import app.host.commercial.EzraContentQualityAuditResult
import app.host.commercial.EzraCreateBriefRequest
import app.host.commercial.EzraGeneratePostRequest
import app.host.commercial.EzraWorkspaceState

// These functions authorize a caller for the EZRA portal and then create, audit, or approve
// EZRA content through the growth portal service.
suspend fun AccountAuthCoordinator.generateOrCreateEzraPost(
    tenantId: String,
    request: EzraGeneratePostRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    // Authorization runs first, so a failed check returns before any growth input is fetched or
    // the service is called.
    val accountAccess = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    if (accountAccess is AccountAuthControlPlaneResult.Failure) return accountAccess
    // Failure has already returned, so any other result is cast to Success here; a third result
    // type would throw at this cast.
    val authorized = (accountAccess as AccountAuthControlPlaneResult.Success).value

    // This fetch sits outside the try, so its exceptions propagate instead of becoming a 400
    // result.
    val liveInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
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
        // Every Throwable, Errors included, becomes a 400; a null message falls back to the fixed
        // text.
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

    // Auditing uses only the request: no account id or live input, and no try, so service
    // exceptions propagate unmapped.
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

/**
 * Same sequence as post creation, with the post id passed through to the service.
 */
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
        // Any approval exception is reported as a denial code with status 400, not a server error.
        AccountAuthControlPlaneResult.Failure(400, "EZRA_POST_APPROVAL_DENIED", error.message ?: "Failed to approve EZRA post")
    }
}
