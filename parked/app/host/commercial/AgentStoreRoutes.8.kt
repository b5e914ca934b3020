package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountWorkspace
import app.host.account.AssessmentPortalProxyMethod
import app.host.module.auth.HttpResponseResult

// Resolves the caller's workspace, checks the requested tenant against it, and builds the verified
// store caller context.
suspend fun AccountAuthCoordinator.resolveVerifiedHostedCallerContext(
    hostedCaller: HostedStoreCaller,
    requestedTenantId: String? = null,
    correlationId: String? = null
): AccountAuthControlPlaneResult<VerifiedStoreCallerContext> {
    // Resolve the active workspace from Control Plane.
    val activeWorkspaceResult = forwardHostedAccountRequest(
        method = AssessmentPortalProxyMethod.GET,
        path = "/account/workspace",
        principal = hostedCaller.principal,
        hostedAuthorizationHeader = hostedCaller.authorizationHeader,
        correlationId = correlationId
    )
    if (activeWorkspaceResult is AccountAuthControlPlaneResult.Failure) return activeWorkspaceResult
    // The cast holds because Failure has already returned. A Success with a non-2xx status is
    // still turned into an error result.
    val activeWorkspaceResponse = (activeWorkspaceResult as AccountAuthControlPlaneResult.Success).value
    if (activeWorkspaceResponse.status !in 200..299) {
        return parseControlPlaneError(activeWorkspaceResponse)
    }

    // An unparseable workspace body is a 502, since the fault lies in Control Plane's response.
    val personalWorkspace = parseWorkspaceJson(activeWorkspaceResponse.body)
        ?: return AccountAuthControlPlaneResult.Failure(
            502,
            "CONTROL_PLANE_UNSAFE_RESPONSE",
            "Control Plane returned an invalid active workspace payload"
        )

    // Preliminary anchor account ID: the platform-scoped anchor, falling back to the
    // request principal's userId.
    val preliminaryAnchorAccountId = readHostedAnchorAccountId(hostedCaller, "__platform__")
        ?: hostedCaller.principal.userId

    // If a specific tenant is requested, use it; otherwise use the personal workspace.
    val effectiveWorkspace = if (requestedTenantId.isNullOrBlank() ||
        requestedTenantId == personalWorkspace.tenantId
    ) {
        // Caller is targeting their personal workspace — validate it still exists via Control Plane.
        val validationResult = forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            path = "/tenants/${personalWorkspace.tenantId}",
            principal = hostedCaller.principal,
            hostedAuthorizationHeader = hostedCaller.authorizationHeader,
            correlationId = correlationId
        )
        if (validationResult is AccountAuthControlPlaneResult.Failure) return validationResult
        val validationResponse = (validationResult as AccountAuthControlPlaneResult.Success).value
        if (validationResponse.status !in 200..299) {
            return parseControlPlaneError(validationResponse)
        }
        // The validation body is ignored. The workspace comes from the /account/workspace payload,
        // and the second call only has to succeed.
        personalWorkspace
    } else {
        // Requested a specific org workspace — verify membership and resolve it.
        // First confirm the tenant exists.
        val tenantResult = forwardHostedAccountRequest(
            method = AssessmentPortalProxyMethod.GET,
            path = "/tenants/$requestedTenantId",
            principal = hostedCaller.principal,
            hostedAuthorizationHeader = hostedCaller.authorizationHeader,
            correlationId = correlationId
        )
        if (tenantResult is AccountAuthControlPlaneResult.Failure) {
            // A 404 for the requested tenant is turned into 403 WORKSPACE_MISMATCH, so a missing
            // tenant gets the same answer as a workspace mismatch.
            if (tenantResult.status == 404) {
                return AccountAuthControlPlaneResult.Failure(
                    403,
                    "WORKSPACE_MISMATCH",
                    "Requested workspace $requestedTenantId does not match the active verified workspace ${personalWorkspace.tenantId}"
                )
            }
            return tenantResult
        }
        val tenantResponse = (tenantResult as AccountAuthControlPlaneResult.Success).value
        // The 404 can also arrive as a Success carrying status 404. This check must stay ahead of
        // the 2xx check below, or parseControlPlaneError would handle it instead.
        if (tenantResponse.status == 404) {
            return AccountAuthControlPlaneResult.Failure(
                403,
                "WORKSPACE_MISMATCH",
                "Requested workspace $requestedTenantId does not match the active verified workspace ${personalWorkspace.tenantId}"
            )
        }
        if (tenantResponse.status !in 200..299) {
            return parseControlPlaneError(tenantResponse)
        }

        // Anchor account ID for the membership check, falling back to the preliminary anchor.
        val anchorAccountIdForMembership = readHostedAnchorAccountId(hostedCaller, requestedTenantId)
            ?: preliminaryAnchorAccountId
        // Membership is checked with the anchor for the requested tenant, else the platform
        // anchor, else the principal's userId.
        val orgWorkspace = resolveOrganisationWorkspaceFromTenantPayload(
            tenantResponse.body,
            requestedTenantId,
            anchorAccountIdForMembership
        )
        when (orgWorkspace) {
            is AccountAuthControlPlaneResult.Failure -> return orgWorkspace
            is AccountAuthControlPlaneResult.Success -> orgWorkspace.value
        }
    }

    // This applies to both branches. Any status other than ACTIVE, in any letter case, is refused
    // with 403.
    if (!effectiveWorkspace.status.equals("ACTIVE", ignoreCase = true)) {
        return AccountAuthControlPlaneResult.Failure(
            403,
            "WORKSPACE_NOT_ACTIVE",
            "Active workspace ${effectiveWorkspace.tenantId} is not in ACTIVE status"
        )
    }

    // Null means the tenant type maps to no supported customer type, so the caller is refused
    // rather than given a default.
    val workspaceCustomerType = parseWorkspaceCustomerType(effectiveWorkspace.tenantType)
        ?: return AccountAuthControlPlaneResult.Failure(
            403,
            "UNSUPPORTED_CUSTOMER_ACCOUNT_TYPE",
            "Workspace tenant type ${effectiveWorkspace.tenantType} is not supported for the VANTIX Agent Store"
        )

    // Account ID for the verified workspace, falling back to the preliminary anchor.
    val verifiedAccountId = readHostedAnchorAccountId(hostedCaller, effectiveWorkspace.tenantId)
        ?: preliminaryAnchorAccountId

    // When no anchor is stored for the effective tenant, accountId is the platform anchor or,
    // failing that, the principal's userId.
    return AccountAuthControlPlaneResult.Success(
        VerifiedStoreCallerContext(
            accountId = verifiedAccountId,
            activeWorkspace = effectiveWorkspace,
            workspaceCustomerType = workspaceCustomerType,
            hostedCaller = hostedCaller
        )
    )
}
