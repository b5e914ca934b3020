package app.host.account

import app.host.HostRuntime
import app.host.commercial.AriaCreateCampaignRequest
import app.host.commercial.AriaWorkspaceState
import app.host.commercial.EzraPublishPostRequest
import app.host.commercial.EzraRecordMetricsRequest
import app.host.commercial.EzraWorkspaceState

/**
 * Checks the "ezra" portal for this tenant first. The account id comes from that authorization,
 * not from the request.
 */
suspend fun AccountAuthCoordinator.publishEzraPost(
    tenantId: String,
    postId: String,
    request: EzraPublishPostRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // Growth input is fetched outside the guarded block; only the service call maps errors to a 400.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            // getOrElse is inline, so the return in its lambda exits the whole function with the
            // Failure. Success is built only when the service call returns, and an error without a
            // message gets the fixed fallback text.
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    // Any exception thrown here becomes a 400, not only validation errors.
                    HostRuntime.ezraAriaGrowthPortalService.publishEzraPostToLinkedIn(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        postId = postId,
                        request = request,
                        input = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        statusCode = 400,
                        code = "EZRA_POST_PUBLISH_DENIED",
                        message = error.message ?: "Failed to publish EZRA post",
                    )
                },
            )
        }
    }

/**
 * Follows the same order as publishing. Service errors map to EZRA_METRICS_RECORD_INVALID.
 */
suspend fun AccountAuthCoordinator.recordEzraPostPerformance(
    tenantId: String,
    postId: String,
    request: EzraRecordMetricsRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            // The growth input is fetched only after authorization succeeds, so a denied caller
            // never triggers the fetch.
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    HostRuntime.ezraAriaGrowthPortalService.recordEzraPostPerformance(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        postId = postId,
                        request = request,
                        input = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        statusCode = 400,
                        code = "EZRA_METRICS_RECORD_INVALID",
                        message = error.message ?: "Failed to record EZRA post performance metrics",
                    )
                },
            )
        }
    }

/**
 * This read has no runCatching, so errors from the input fetch or the service reach the caller
 * instead of becoming a 400 Failure. No account id is passed.
 */
suspend fun AccountAuthCoordinator.loadAriaWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.ariaWorkspace(
                tenantId = tenantId,
                input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization),
            ),
        )
    }

/**
 * Checks the "aria" portal, not "ezra". Service errors become ARIA_CAMPAIGN_CREATION_INVALID.
 */
suspend fun AccountAuthCoordinator.createAriaCampaign(
    tenantId: String,
    request: AriaCreateCampaignRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success -> {
            val input = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            AccountAuthControlPlaneResult.Success(
                runCatching {
                    HostRuntime.ezraAriaGrowthPortalService.createAriaCampaign(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        request = request,
                        input = input,
                    )
                }.getOrElse { error ->
                    return AccountAuthControlPlaneResult.Failure(
                        statusCode = 400,
                        code = "ARIA_CAMPAIGN_CREATION_INVALID",
                        message = error.message ?: "Failed to create ARIA campaign",
                    )
                },
            )
        }
    }
