package app.host.account

import app.host.HostRuntime
import app.host.commercial.JunoConsultRequest
import app.host.commercial.JunoConsultationResponseDto
import app.host.commercial.JunoToolInvocationRequest
import app.host.commercial.JunoToolInvocationResultDto
import app.host.commercial.OrionDataMode
import app.host.commercial.OrionEntityDetailDto
import app.host.commercial.OrionIntelligenceWorkspaceStateDto
import app.host.commercial.OrionRegisterSourceRequest
import app.host.commercial.OrionValidationException

/**
 * Checks portal access under the "juno" scope first. An authorization failure is returned
 * unchanged, and the service is never called.
 */
suspend fun AccountAuthCoordinator.invokeJunoTool(
    tenantId: String,
    request: JunoToolInvocationRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<JunoToolInvocationResultDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapJunoResult {
                HostRuntime.junoRelationshipExecutiveService.invokeTool(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

suspend fun AccountAuthCoordinator.consultJuno(
    tenantId: String,
    request: JunoConsultRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<JunoConsultationResponseDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapJunoResult {
                HostRuntime.junoRelationshipExecutiveService.consult(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

// Validation errors keep their own HTTP status; any other failure becomes a 400.
private fun <T> AccountAuthCoordinator.mapOrionResult(block: () -> T): AccountAuthControlPlaneResult<T> =
    try {
        // The block runs inside the try, so only exceptions it throws directly are mapped here.
        AccountAuthControlPlaneResult.Success(block())
    } catch (ex: OrionValidationException) {
        AccountAuthControlPlaneResult.Failure(
            httpStatus = ex.httpStatus,
            error = "ORION_VALIDATION_ERROR",
            message = ex.message
        )
    } catch (ex: Throwable) {
        // Any other throwable becomes a 400, with a fallback message when the exception carries
        // none.
        AccountAuthControlPlaneResult.Failure(
            httpStatus = 400,
            error = "ORION_OPERATION_ERROR",
            message = ex.message ?: "ORION operation failed"
        )
    }

/**
 * Loads LIVE data when the caller names no mode. Access is checked under the "orion" scope before
 * any service call.
 */
suspend fun AccountAuthCoordinator.loadOrionWorkspace(
    tenantId: String,
    dataMode: OrionDataMode = OrionDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                HostRuntime.orionIntelligenceExecutiveService.workspace(
                    tenantId = tenantId,
                    dataMode = dataMode,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }

suspend fun AccountAuthCoordinator.loadOrionEntityDetail(
    tenantId: String,
    entityId: String,
    dataMode: OrionDataMode = OrionDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionEntityDetailDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                // Only tenant, entity and data mode reach this lookup. The authorized account and
                // correlation id are not passed on.
                HostRuntime.orionIntelligenceExecutiveService.entityDetail(
                    tenantId = tenantId,
                    entityId = entityId,
                    dataMode = dataMode
                )
            }
    }

suspend fun AccountAuthCoordinator.registerOrionSource(
    tenantId: String,
    request: OrionRegisterSourceRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null
): AccountAuthControlPlaneResult<OrionIntelligenceWorkspaceStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "orion", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success ->
            mapOrionResult {
                // Runs before the reload; if it throws, no workspace is loaded and mapOrionResult
                // turns the exception into a failure.
                HostRuntime.orionIntelligenceExecutiveService.registerSource(
                    tenantId = tenantId,
                    request = request,
                    actorId = auth.value.accountId
                )
                // Reloads the workspace in the request's own data mode, so the caller gets state
                // that includes the new source. If this reload throws, the whole call reports
                // failure even though the source is already registered.
                HostRuntime.orionIntelligenceExecutiveService.workspace(
                    tenantId = tenantId,
                    dataMode = request.dataMode,
                    actorId = auth.value.accountId,
                    correlationId = auth.value.correlationId
                )
            }
    }
