package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderManualAdjustmentRequest
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderScenarioDto
import app.host.commercial.CalderScenarioSaveRequestDto

// CALDER portal operations of the executive portal coordinator:
// adding manual adjustments, reversing imports, and saving, renaming and duplicating scenarios.
// Each operation first authorizes the caller, then runs the portal call and maps failures to a result.
suspend fun AccountAuthCoordinator.addCalderManualAdjustment(
    tenantId: String,
    request: CalderManualAdjustmentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                // The account id comes from the authorization result, not from the request, so the
                // portal call acts for the account that passed the check.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.addManualAdjustment(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        request = request,
                    ),
                )
            }.getOrElse {
                // Every exception from the portal call becomes status 400 with this code, whatever
                // its cause. The exception's message goes to the caller as it is, and the fixed
                // text is used only when the message is null.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_ADJUSTMENT_ERROR",
                    message = it.message ?: "Failed to add CALDER manual adjustment",
                )
            }
    }

/**
 * Reversal goes through the same "calder" portal check. An authorization failure is returned as it
 * stands, with its own status and code, and the portal service is not called.
 */
suspend fun AccountAuthCoordinator.reverseCalderImport(
    tenantId: String,
    importId: String,
    reason: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.reverseImport(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        importId = importId,
                        reason = reason,
                    ),
                )
            }.getOrElse {
                // Only this code tells a failed reversal apart from other CALDER failures, since
                // all of them share status 400.
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_IMPORT_REVERSE_ERROR",
                    message = it.message ?: "Failed to reverse CALDER import",
                )
            }
    }

/**
 * Scenario operations return the scenario itself rather than the whole workspace that adjustments
 * and reversals return.
 */
suspend fun AccountAuthCoordinator.saveCalderScenario(
    tenantId: String,
    request: CalderScenarioSaveRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.saveScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        request = request,
                    ),
                )
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_SAVE_ERROR",
                    message = it.message ?: "Failed to save CALDER scenario",
                )
            }
    }

/**
 * The new name is passed on without checks here. An empty or duplicate name is left to the portal
 * service, and if that call throws, the caller gets a 400.
 */
suspend fun AccountAuthCoordinator.renameCalderScenario(
    tenantId: String,
    scenarioId: String,
    newName: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.renameScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        scenarioId = scenarioId,
                        newName = newName,
                    ),
                )
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_RENAME_ERROR",
                    message = it.message ?: "Failed to rename CALDER scenario",
                )
            }
    }

/**
 * newName may be null and is passed on unchanged, so no default name is chosen in this function.
 */
suspend fun AccountAuthCoordinator.duplicateCalderScenario(
    tenantId: String,
    scenarioId: String,
    newName: String?,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderScenarioDto> =
    when (val authorized = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> authorized
        is AccountAuthControlPlaneResult.Success ->
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.calderPortalService.duplicateScenario(
                        tenantId = tenantId,
                        accountId = authorized.value.accountId,
                        scenarioId = scenarioId,
                        newName = newName,
                    ),
                )
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    code = "CALDER_SCENARIO_DUPLICATE_ERROR",
                    message = it.message ?: "Failed to duplicate CALDER scenario",
                )
            }
    }
