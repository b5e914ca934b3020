package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderConsultationResponseDto
import app.host.commercial.CalderKnowledgeService
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderXeroConnectionStateDto
import app.host.commercial.CalderXeroOAuthCallbackRequestDto
import app.host.commercial.CalderXeroOAuthStartRequestDto
import app.host.commercial.CalderXeroOAuthStartResponseDto

// Calder executive portal entry points: knowledge catalog, consultation,
// Xero connection state and the Xero OAuth start and callback steps. Each one first checks
// executive portal access.
suspend fun AccountAuthCoordinator.getCalderKnowledgeCatalog(
    tenantId: String,
    forceRefresh: Boolean = false,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderKnowledgeService.CalderKnowledgeCatalogDto> = run {
    // Every entry point here checks access with the same portal id, "calder", for the given
    // tenant.
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portalId = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    // An authorization Failure is returned as is, keeping its own status and code; the catalog is
    // read only after access succeeds, and its exceptions also propagate.
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.getKnowledgeCatalog(forceRefresh)
        )
    }
}

suspend fun AccountAuthCoordinator.consultCalder(
    tenantId: String,
    question: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderConsultationResponseDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portalId = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // Any exception from the consultation becomes a 400 with code CALDER_CONSULT_ERROR,
            // carrying the exception message or the fixed fallback text when that message is null.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.consultCalder(
                    tenantId = tenantId,
                    question = question
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                statusCode = 400,
                code = "CALDER_CONSULT_ERROR",
                message = throwable.message ?: "Failed to execute CALDER consultation"
            )
        }
    }
}

suspend fun AccountAuthCoordinator.getCalderXeroStatus(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portalId = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    // Unlike consultation and the OAuth steps, this call has no runCatching, so an exception from
    // the service reaches the caller instead of becoming a Failure.
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.getXeroConnectionState(tenantId)
        )
    }
}

suspend fun AccountAuthCoordinator.startCalderXeroOAuth(
    tenantId: String,
    request: CalderXeroOAuthStartRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderXeroOAuthStartResponseDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portalId = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // The admin account passed on is the one authorization resolved, never a value from
            // the request, so the OAuth flow is tied to the authorized caller.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.startXeroOAuth(
                    tenantId = tenantId,
                    adminAccountId = auth.value.accountId,
                    request = request
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                statusCode = 400,
                code = "CALDER_XERO_OAUTH_START_ERROR",
                message = throwable.message ?: "Failed to start Xero OAuth flow"
            )
        }
    }
}

suspend fun AccountAuthCoordinator.completeCalderXeroOAuthCallback(
    tenantId: String,
    request: CalderXeroOAuthCallbackRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> = run {
    val auth = authorizeExecutivePortalAccess(
        tenantId = tenantId,
        portalId = "calder",
        hostedCaller = hostedCaller,
        callerAuthorization = callerAuthorization
    )
    when (auth) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> runCatching {
            // Same account binding and error mapping as the OAuth start, but under code
            // CALDER_XERO_OAUTH_CALLBACK_ERROR; on success the result is the workspace DTO.
            AccountAuthControlPlaneResult.Success(
                HostRuntime.calderPortalService.completeXeroOAuthCallback(
                    tenantId = tenantId,
                    adminAccountId = auth.value.accountId,
                    request = request
                )
            )
        }.getOrElse { throwable ->
            AccountAuthControlPlaneResult.Failure(
                statusCode = 400,
                code = "CALDER_XERO_OAUTH_CALLBACK_ERROR",
                message = throwable.message ?: "Failed to complete Xero OAuth callback"
            )
        }
    }
}
