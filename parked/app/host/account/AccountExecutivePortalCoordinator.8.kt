package app.host.account

import app.host.HostRuntime
import app.host.commercial.AriaCreateExperimentRequest
import app.host.commercial.AriaRecordSpendRequest
import app.host.commercial.AriaUpdateLandingPageRecommendationRequest
import app.host.commercial.AriaWorkspaceState

/**
 * Returns the updated ARIA workspace state. The actor recorded is the authorized account, not any
 * id carried in the request.
 */
suspend fun AccountAuthCoordinator.createAriaExperiment(
    tenantId: String,
    request: AriaCreateExperimentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    // Access is checked against the "aria" portal scope. A Failure is returned unchanged, keeping
    // its own status and code.
    return when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // Fetched only after authorization succeeds, so a rejected caller never triggers the
            // growth-input fetch. It sits outside the try, so a failure here propagates to the
            // caller instead of becoming a 400.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            try {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.createAriaExperiment(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        request = request,
                        input = input
                    )
                )
            } catch (failure: Throwable) {
                // Every throwable from the service becomes a 400 with this code. The exception
                // message is passed through, and this fixed text is used only when the message is
                // null.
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
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.updateLandingPageRecommendation(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        recommendationId = recommendationId,
                        request = request,
                        input = input
                    )
                )
            } catch (failure: Throwable) {
                AccountAuthControlPlaneResult.Failure(400, "ARIA_RECOMMENDATION_UPDATE_INVALID", failure.message ?: "Failed to update ARIA landing page recommendation")
            }
        }
    }
}

suspend fun AccountAuthCoordinator.recordAriaSpendEntry(
    tenantId: String,
    request: AriaRecordSpendRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<AriaWorkspaceState> {
    return when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // Same order as experiment creation: authorize, then fetch input, then call the
            // service.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            try {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.recordAriaSpendEntry(
                        tenantId = tenantId,
                        actorAccountId = authorized.value.accountId,
                        request = request,
                        input = input
                    )
                )
            } catch (failure: Throwable) {
                AccountAuthControlPlaneResult.Failure(400, "ARIA_SPEND_RECORD_DENIED", failure.message ?: "Failed to record ARIA spend entry")
            }
        }
    }
}
