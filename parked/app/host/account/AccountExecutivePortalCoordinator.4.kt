package app.host.account

import app.host.HostRuntime
import app.host.commercial.CalderPortalService
import app.host.commercial.CalderXeroConnectionStateDto
import app.host.commercial.CalderXeroRefreshForecastRequestDto
import app.host.commercial.CalderXeroScheduleConfigRequestDto
import app.host.commercial.CalderXeroSelectOrganisationRequestDto
import app.host.commercial.CalderXeroSyncRequestDto
import app.host.commercial.XeroRateLimitException

// This part of the executive portal coordinator covers the Calder Xero operations. Each one
// authorises the executive portal caller, calls the Calder portal service, and maps any failure
// to a control plane error result.
internal suspend fun AccountAuthCoordinator.selectCalderXeroOrganisation(
    tenantId: String,
    request: CalderXeroSelectOrganisationRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            // This branch is reached only after authorisation succeeds; a failed check is returned
            // as is and the service is never called. The account id comes from the authorised
            // caller, not from the request, so the service acts only for the account that passed
            // the "calder" check for this tenant.
            val authorized = auth.value
            // Any exception from the service is caught and returned as a Failure instead of
            // propagating, so callers always get a result object.
            runCatching {
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.selectXeroOrganisation(tenantId, authorized.accountId, request))
            }.getOrElse {
                // Each operation has its own fixed error code. The default message is used only
                // when the exception carries none.
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_ORG_SELECT_ERROR", it.message ?: "Failed to select Xero organisation")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.syncCalderXeroNow(
    tenantId: String,
    request: CalderXeroSyncRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.syncXeroNow(tenantId, authorized.accountId, request))
            }.getOrElse {
                // Only the sync operation separates rate limiting. A XeroRateLimitException
                // becomes 429 so callers can tell it from a bad request, while every other failure
                // stays 400.
                val status = if (it is XeroRateLimitException) 429 else 400
                AccountAuthControlPlaneResult.Failure(status, "CALDER_XERO_SYNC_ERROR", it.message ?: "Failed to synchronise Xero accounting data")
            }
        }
    }

/**
 * Unlike the workspace operations, token refresh and schedule configuration return the Xero
 * connection state. Token refresh takes no request body.
 */
internal suspend fun AccountAuthCoordinator.refreshCalderXeroToken(
    tenantId: String,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.refreshXeroToken(tenantId, authorized.accountId))
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_TOKEN_REFRESH_ERROR", it.message ?: "Failed to refresh Xero token")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.refreshCalderForecastFromXero(
    tenantId: String,
    request: CalderXeroRefreshForecastRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderPortalService.CalderWorkspaceDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.refreshForecastFromXero(tenantId, authorized.accountId, request))
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_FORECAST_REFRESH_ERROR", it.message ?: "Failed to refresh forecast from Xero actuals")
            }
        }
    }

internal suspend fun AccountAuthCoordinator.configureCalderXeroSchedule(
    tenantId: String,
    request: CalderXeroScheduleConfigRequestDto,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<CalderXeroConnectionStateDto> =
    when (val auth = authorizeExecutivePortalAccess(tenantId, "calder", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> auth
        is AccountAuthControlPlaneResult.Success -> {
            val authorized = auth.value
            runCatching {
                AccountAuthControlPlaneResult.Success(HostRuntime.calderPortalService.configureXeroSchedule(tenantId, authorized.accountId, request))
            }.getOrElse {
                AccountAuthControlPlaneResult.Failure(400, "CALDER_XERO_SCHEDULE_ERROR", it.message ?: "Failed to configure Xero sync schedule")
            }
        }
    }
