package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus

// Resolves the verified caller context for a local store request, checking the active workspace
// and any requested tenant.
internal suspend fun AccountAuthCoordinator.resolveVerifiedLocalCallerContext(
    requestedTenantId: String? = null,
): AccountAuthControlPlaneResult<VerifiedStoreCallerContext> {
    val workspace = when (val workspaceResult = this.workspace()) {
        is AccountAuthControlPlaneResult.Failure -> {
            // Only an unparseable workspace response gets a direct re-read; any other failure is
            // returned unchanged.
            if (workspaceResult.code == "CONTROL_PLANE_RESPONSE_INVALID") {
                // Fall back to reading the workspace directly from the control plane.
                val workspaceResponse = executeLocalControlPlaneWithStoredSession(
                    AgentStoreProxyMethod.GET,
                    "/account/workspace",
                    null,
                    null,
                    null,
                )

                val parsedWorkspace = when (workspaceResponse) {
                    is AccountAuthControlPlaneResult.Failure -> null
                    is AccountAuthControlPlaneResult.Success -> {
                        if (workspaceResponse.value.status in 200..299) {
                            parseWorkspaceJson(workspaceResponse.value.body)
                        } else {
                            null
                        }
                    }
                }

                // If the re-read fails, returns non-2xx or does not parse, the caller gets the
                // original failure, not the fallback's.
                parsedWorkspace ?: return workspaceResult
            } else {
                return workspaceResult
            }
        }

        is AccountAuthControlPlaneResult.Success -> workspaceResult.value
    }

    // A signed-in status supplies the account id; otherwise the locally stored id is used, and 401
    // only if both are absent.
    val signedInStatus = this.status() as? AccountAuthStatus.SignedIn
    val accountId = signedInStatus?.accountId
        ?: readLocalStoredAccountId()
        ?: return AccountAuthControlPlaneResult.Failure(
            statusCode = 401,
            code = "UNAUTHENTICATED",
            message = "An established Brindle account session is required",
        )

    // A null, blank or same-tenant request reuses the active workspace with no extra control-plane
    // call.
    val resolvedWorkspace = if (requestedTenantId.isNullOrBlank() || requestedTenantId == workspace.tenantId) {
        workspace
    } else {
        val organisationWorkspaceResult = executeLocalControlPlaneWithStoredSession(
            AgentStoreProxyMethod.GET,
            "/tenants/${requestedTenantId}",
            null,
            null,
            null,
        )
        if (organisationWorkspaceResult is AccountAuthControlPlaneResult.Failure) {
            return organisationWorkspaceResult
        }
        val response = (organisationWorkspaceResult as AccountAuthControlPlaneResult.Success).value
        // A tenant not found is reported as a workspace mismatch with 403 rather than as a 404.
        if (response.status == 404) {
            return AccountAuthControlPlaneResult.Failure(
                statusCode = 403,
                code = "WORKSPACE_MISMATCH",
                message = "Requested workspace $requestedTenantId does not match the active verified workspace ${workspace.tenantId}",
            )
        }
        if (response.status !in 200..299) {
            return parseControlPlaneError(response)
        }

        // The tenant payload is resolved against both the requested tenant and the caller's
        // account id.
        when (val resolution = resolveOrganisationWorkspaceFromTenantPayload(
            rawBody = response.body,
            expectedTenantId = requestedTenantId,
            callerAccountId = accountId,
        )) {
            is AccountAuthControlPlaneResult.Failure -> return resolution
            is AccountAuthControlPlaneResult.Success -> resolution.value
        }
    }

    // This check applies to both the active and the requested workspace, and matches any letter
    // case of ACTIVE.
    if (!resolvedWorkspace.status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            statusCode = 403,
            code = "WORKSPACE_NOT_ACTIVE",
            message = "Active workspace ${resolvedWorkspace.tenantId} is not in ACTIVE status",
        )
    }
    val customerType = parseWorkspaceCustomerType(resolvedWorkspace.tenantType)
        ?: return AccountAuthControlPlaneResult.Failure(
            statusCode = 403,
            code = "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            message = "Workspace tenant type ${resolvedWorkspace.tenantType} is not supported for the BRINDLE Agent Store",
        )

    return AccountAuthControlPlaneResult.Success(
        VerifiedStoreCallerContext(
            accountId,
            resolvedWorkspace,
            customerType,
            null,
        ),
    )
}
