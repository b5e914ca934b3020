package app.host.account

import app.host.HostRuntime
import app.host.commercial.AriaCommissionExecutiveRequest
import app.host.commercial.AriaEvaluateExperimentRequest
import app.host.commercial.AriaRecordLeadEventRequest
import app.host.commercial.AriaWorkspaceState

// ARIA executive-portal operations: each authorizes the caller, gathers the growth input,
// and then runs one call against the growth portal service. Service failures are reported
// as a 400 result.

suspend fun AccountAuthCoordinator.recordAriaLeadEvent(
    tenantId: String,
    request: AriaRecordLeadEventRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            // Fetched outside runCatching, so an exception here reaches the caller instead of
            // becoming the 400 result. It is fetched only after access to the "aria" portal has
            // been granted.
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            // Any Throwable from the service call becomes a 400 with ARIA_LEAD_RECORD_INVALID. A
            // null exception message falls back to the fixed text.
            runCatching {
                // The accountId comes from the authorized access, never from the request.
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.recordAriaObservedLeadEvent(
                        tenantId = tenantId,
                        accountId = access.value.accountId,
                        request = request,
                        controlPlaneInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    errorCode = "ARIA_LEAD_RECORD_INVALID",
                    message = error.message ?: "Failed to record ARIA observed lead event",
                )
            }
        }
    }

/**
 * Same flow as recordAriaLeadEvent; only the service call and error code differ. An authorization
 * failure is returned unchanged before any growth input is fetched.
 */
suspend fun AccountAuthCoordinator.evaluateAriaExperiment(
    tenantId: String,
    request: AriaEvaluateExperimentRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            // Service failures become a 400 with ARIA_EXPERIMENT_EVALUATION_INVALID.
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.evaluateAriaExperiment(
                        tenantId = tenantId,
                        accountId = access.value.accountId,
                        request = request,
                        controlPlaneInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    errorCode = "ARIA_EXPERIMENT_EVALUATION_INVALID",
                    message = error.message ?: "Failed to evaluate ARIA experiment",
                )
            }
        }
    }

/**
 * Same flow as recordAriaLeadEvent. Service failures become a 400 with
 * ARIA_EXECUTIVE_COMMISSION_INVALID.
 */
suspend fun AccountAuthCoordinator.commissionExecutiveFromAria(
    tenantId: String,
    request: AriaCommissionExecutiveRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<AriaWorkspaceState> =
    when (val access = authorizeExecutivePortalAccess(tenantId, "aria", hostedCaller, callerAuthorization)) {
        is AccountAuthControlPlaneResult.Failure -> access
        is AccountAuthControlPlaneResult.Success -> {
            // As in recordAriaLeadEvent, errors here are not caught by the runCatching below.
            val controlPlaneInput = fetchControlPlaneGrowthInput(tenantId, hostedCaller, callerAuthorization)
            runCatching {
                AccountAuthControlPlaneResult.Success(
                    HostRuntime.ezraAriaGrowthPortalService.commissionExecutiveFromAria(
                        tenantId = tenantId,
                        accountId = access.value.accountId,
                        request = request,
                        controlPlaneInput = controlPlaneInput,
                    ),
                )
            }.getOrElse { error ->
                AccountAuthControlPlaneResult.Failure(
                    status = 400,
                    errorCode = "ARIA_EXECUTIVE_COMMISSION_INVALID",
                    message = error.message ?: "Failed to commission executive from ARIA",
                )
            }
        }
    }
