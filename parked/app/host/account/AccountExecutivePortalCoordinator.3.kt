package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderBoardPackGenerateRequest
import app.host.commercial.CalderBoardPackSummaryDto
import app.host.commercial.CalderScenarioDto

/*
 * CALDER portal operations (delete scenario, generate, list, regenerate and render
 * board packs). Each one checks executive portal access first, then calls the CALDER
 * portal service.
 */

// ── CALDER Portal Operations ─────────

suspend fun AccountAuthCoordinator.deleteCalderScenario(
    tenantId: String,
    scenarioId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<List<CalderScenarioDto>> {
    // Every operation here checks the same "calder" portal key before touching the service.
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    // An authorization Failure is returned unchanged, so its status and code reach the caller
    // instead of a CALDER error.
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // runCatching catches every Throwable, so any error from the service, including coroutine
    // cancellation, becomes a 400 carrying the exception message.
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.deleteScenario(tenantId, scenarioId)
        )
    }.getOrElse {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_SCENARIO_DELETE_ERROR",
            message = it.message ?: "Failed to delete CALDER scenario"
        )
    }
}

suspend fun AccountAuthCoordinator.generateCalderBoardPack(
    tenantId: String,
    request: CalderBoardPackGenerateRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderBoardPackSummaryDto> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // Only a Failure returns above, so this cast expects Success. It sits outside runCatching, so
    // any other result type would throw rather than become a 400.
    val caller = (auth as AccountAuthControlPlaneResult.Success).value
    return runCatching {
        // The actor is the authorized caller's account, never a value taken from the request.
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.generateBoardPack(
                tenantId = tenantId,
                actorId = caller.accountId,
                request = request
            )
        )
    }.getOrElse {
        AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "CALDER_BOARD_PACK_ERROR",
            message = it.message ?: "Failed to generate CALDER Board Pack"
        )
    }
}

suspend fun AccountAuthCoordinator.listCalderBoardPacks(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<List<CalderBoardPackSummaryDto>> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // Unlike the other operations, listing has no runCatching, so a service exception propagates
    // to the caller.
    return AccountAuthControlPlaneResult.Success(
        HostRuntime.calderPortalService.listBoardPacks(tenantId)
    )
}

suspend fun AccountAuthCoordinator.regenerateCalderBoardPack(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<CalderBoardPackSummaryDto> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val caller = (auth as AccountAuthControlPlaneResult.Success).value
    return runCatching {
        AccountAuthControlPlaneResult.Success(
            HostRuntime.calderPortalService.regenerateBoardPack(
                tenantId = tenantId,
                actorId = caller.accountId,
                packId = packId
            )
        )
    }.getOrElse {
        // Every exception from regeneration maps to 404, not only a missing pack; the exception
        // message is passed through when present.
        AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = it.message ?: "Board pack not found"
        )
    }
}

suspend fun AccountAuthCoordinator.renderCalderBoardPackHtml(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<String> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    // A null render result means the pack was not found for this tenant; it becomes a 404 with a
    // fixed message.
    val html = HostRuntime.calderPortalService.renderBoardPackHtml(tenantId, packId)
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = "The requested CALDER Board Pack was not found"
        )
    return AccountAuthControlPlaneResult.Success(html)
}

suspend fun AccountAuthCoordinator.renderCalderBoardPackPdf(
    tenantId: String,
    packId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<ByteArray> {
    val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)
    if (auth is AccountAuthControlPlaneResult.Failure) return auth
    val pdf = HostRuntime.calderPortalService.renderBoardPackPdf(tenantId, packId)
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "CALDER_BOARD_PACK_NOT_FOUND",
            message = "The requested CALDER Board Pack was not found"
        )
    return AccountAuthControlPlaneResult.Success(pdf)
}
