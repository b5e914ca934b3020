package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderPortalService
import app.host.commercial.EzraUpdateGuidelinesRequest
import app.host.commercial.EzraWorkspaceState
import app.host.commercial.LiveControlPlaneGrowthInput
import app.host.module.auth.HttpResponseResult
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

suspend fun AccountAuthCoordinator.disconnectCalderXero(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // Authorization failures are returned unchanged, keeping their own status and code.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Any exception from the disconnect becomes a 400, carrying the exception message when
    // present.
    return runCatching {
        AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.disconnectXero(tenantId, authorized.accountId))
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_DISCONNECT_ERROR", ex.message ?: "Failed to disconnect Xero")
    }
}

// Falls back to defaultInput whenever the control plane call fails or returns an unusable body.
suspend fun AccountAuthCoordinator.fetchControlPlaneGrowthInput(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): LiveControlPlaneGrowthInput {
    // The default flag is true only for these two tenant ids and false for every other tenant.
    val defaultInput = LiveControlPlaneGrowthInput(
        tenantId == "tnt-colter-limited" || tenantId == "tnt-b9e9a4452ebc4733"
    )
    // The tenant id is URL-encoded so characters such as '&' or '=' cannot add or alter query
    // parameters.
    val path = "/billing/growth-telemetry?tenantId=${URLEncoder.encode(tenantId, StandardCharsets.UTF_8)}"
    val proxyResult = runCatching {
        if (hostedCaller != null)
            forwardHostedAccountRequest(AssessmentPortalProxyMethod.GET, path, hostedCaller.principal, hostedCaller.callerAuthorization, correlationId = hostedCaller.correlationId)
        else
            forwardLocalAccountRequest(AssessmentPortalProxyMethod.GET, path, callerAuthorization = callerAuthorization)
    }.getOrNull() ?: return defaultInput
    // A Failure from either proxy path leaves this null, so it yields the default instead of an
    // error.
    val result = (proxyResult as? AccountAuthControlPlaneResult.Success<*>)?.value as HttpResponseResult?
        ?: return defaultInput
    // A non-OK response body is never decoded; the default is used.
    if (!result.isOk) return defaultInput
    return runCatching {
        AccountAuthCoordinator.json.decodeFromString(LiveControlPlaneGrowthInput.serializer(), result.body)
    }.getOrElse { defaultInput }
}

suspend fun AccountAuthCoordinator.loadEzraWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    when (val auth = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> return auth
        is AccountAuthControlPlaneResult.Success -> { /* proceed */ }
    }
    // Fetched only after authorization succeeds, so rejected callers never reach the control
    // plane.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return AccountAuthControlPlaneResult.Success(HostRuntime.ezraAriaGrowthPortalService.ezraWorkspace(tenantId, cpInput))
}

suspend fun AccountAuthCoordinator.updateEzraBrandGuidelines(
    tenantId: String,
    request: EzraUpdateGuidelinesRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<EzraWorkspaceState> {
    val auth = authorizeExecutivePortalAccess(tenantId, "ezra", hostedCaller, callerAuthorization)
    val authorized = when (auth) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // A failed growth fetch never fails the update; the default input is passed instead.
    val cpInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.ezraAriaGrowthPortalService.updateEzraBrandGuidelines(
                tenantId,
                authorized.accountId,
                request,
                cpInput,
            )
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            400,
            "EZRA_GUIDELINES_UPDATE_INVALID",
            ex.message ?: "Failed to update EZRA brand guidelines",
        )
    }
}
