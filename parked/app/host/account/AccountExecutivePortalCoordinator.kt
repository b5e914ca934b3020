package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderImportPreviewRequest
import app.host.commercial.CalderImportPreviewResponse
import app.host.commercial.CalderPortalService

suspend fun AccountAuthCoordinator.loadCalderWorkspace(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // Access is checked before any service call, and an authorization failure is returned
    // unchanged to the caller.
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    return AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.loadWorkspace(tenantId))
}

suspend fun AccountAuthCoordinator.saveCalderContext(
    tenantId: String,
    context: CalderPortalService.CalderFinancialContextDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    // The authorized account id, not anything from the request, is recorded with the saved
    // context.
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.saveContext(
            tenantId = tenantId,
            accountId = authorized.accountId,
            context = context,
        )
    )
}

suspend fun AccountAuthCoordinator.runAndSaveCalderAnalysis(
    tenantId: String,
    request: CalderPortalService.CalderSaveAnalysisRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderAnalysisSnapshotDto> {
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Exceptions from the analysis run are not caught here, unlike the import paths.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.runAndSaveAnalysis(
            tenantId = tenantId,
            accountId = authorized.accountId,
            request = request,
        )
    )
}

suspend fun AccountAuthCoordinator.loadCalderAnalysisSnapshot(
    tenantId: String,
    analysisId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderAnalysisSnapshotDto> {
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Authorization runs first, so a refused caller gets the auth failure whether or not the
    // snapshot exists; a missing snapshot maps to 404.
    val snapshot =
        HostRuntime.calderPortalService.loadSnapshot(tenantId, analysisId)
            ?: return AccountAuthControlPlaneResult.Failure(
                statusCode = 404,
                code = "CALDER_ANALYSIS_NOT_FOUND",
                message = "The requested CALDER financial analysis snapshot was not found",
            )
    return AccountAuthControlPlaneResult.Success(snapshot)
}

suspend fun AccountAuthCoordinator.previewCalderImport(
    tenantId: String,
    request: CalderImportPreviewRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderImportPreviewResponse> {
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> Unit
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Any exception from the preview becomes a 400, with its message passed through to the caller
    // when it has one.
    return runCatching {
        AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.previewImport(tenantId, request))
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            statusCode = 400,
            code = "CALDER_IMPORT_PREVIEW_ERROR",
            message = ex.message ?: "Failed to preview CALDER financial import",
        )
    }
}

suspend fun AccountAuthCoordinator.commitCalderImport(
    tenantId: String,
    request: CalderImportPreviewRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> {
    val authorized = when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Success -> auth.value
        is AccountAuthControlPlaneResult.Failure -> return auth
    }
    // Commit failures are reported the same way as preview failures, under their own error code.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.commitImport(
                tenantId = tenantId,
                accountId = authorized.accountId,
                request = request,
            )
        )
    }.getOrElse { ex ->
        AccountAuthControlPlaneResult.Failure(
            statusCode = 400,
            code = "CALDER_IMPORT_COMMIT_ERROR",
            message = ex.message ?: "Failed to commit CALDER financial import",
        )
    }
}

// Reads the "public" field from a base64url-encoded JSON bearer token; empty on any failure.
private fun extractSessionPublic(authorizationHeader: String?): String = runCatching {
    // runCatching is inline, so these early returns leave extractSessionPublic directly with an
    // empty string.
    if (authorizationHeader.isNullOrBlank()) return ""
    // The "Bearer " prefix is matched case-sensitively; a header without it is decoded whole.
    val token = authorizationHeader.removePrefix("Bearer ").trim()
    if (token.isBlank()) return ""
    // Malformed base64url throws here, and runCatching turns that into an empty result.
    val raw = java.util.Base64.getUrlDecoder().decode(token)
    val json = String(raw)
    // Takes the first "public" string value only; an empty value or one holding a quote does not
    // match and yields "".
    Regex(""""public"\s*:\s*"([^"]+)"""").find(json)?.groupValues?.get(1).orEmpty()
}.getOrDefault("")
