package app.host.account

import app.host.HostRuntime
import app.host.commercial.JunoCreateHandoffRequest
import app.host.commercial.JunoDataMode
import app.host.commercial.JunoRecordInteractionRequest
import app.host.commercial.JunoRelationshipDetailDto
import app.host.commercial.JunoRelationshipWorkspaceStateDto
import app.host.commercial.JunoUpdateRelationshipGovernanceRequest
import app.host.commercial.JunoUpsertRelationshipRequest

/**
 * Reads use LIVE data unless the caller passes another mode.
 */
internal suspend fun AccountAuthCoordinator.loadJunoRelationshipDetail(
    tenantId: String,
    relationshipId: String,
    dataMode: JunoDataMode = JunoDataMode.LIVE,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipDetailDto> {
    // Access is checked before any service call. A Failure is returned unchanged, so an
    // unauthorized caller never reaches the service.
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            HostRuntime.junoRelationshipExecutiveService.relationshipDetail(tenantId, relationshipId, dataMode)
        }
    }
}

internal suspend fun AccountAuthCoordinator.upsertJunoRelationship(
    tenantId: String,
    request: JunoUpsertRelationshipRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // The write runs before the workspace read so the returned state already includes this
            // change. Swapping the two would hand back the workspace as it was before the write.
            // The actor is always the authorized account, never a value taken from the request.
            HostRuntime.junoRelationshipExecutiveService.upsertRelationship(tenantId, request, actorId = authorization.value.accountId)
            // The workspace is read in the request's own data mode, so the caller gets back the
            // mode it just wrote to.
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.updateJunoRelationshipGovernance(
    tenantId: String,
    relationshipId: String,
    request: JunoUpdateRelationshipGovernanceRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Same order as the upsert: write first, with the authorized account as actor, then
            // read the workspace.
            HostRuntime.junoRelationshipExecutiveService.updateRelationshipGovernance(
                tenantId = tenantId,
                relationshipId = relationshipId,
                request = request,
                actorId = authorization.value.accountId,
            )
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.recordJunoRelationshipInteraction(
    tenantId: String,
    request: JunoRecordInteractionRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Same order as the upsert: record first, then read the workspace so it reflects the
            // new interaction.
            HostRuntime.junoRelationshipExecutiveService.recordInteraction(tenantId, request, actorId = authorization.value.accountId)
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}

internal suspend fun AccountAuthCoordinator.createJunoHandoff(
    tenantId: String,
    request: JunoCreateHandoffRequest,
    hostedCaller: HostedAccountCaller? = null,
    callerAuthorization: String? = null,
): AccountAuthControlPlaneResult<JunoRelationshipWorkspaceStateDto> {
    val authorization = authorizeExecutivePortalAccess(tenantId, "juno", hostedCaller, callerAuthorization)
    return when (authorization) {
        is AccountAuthControlPlaneResult.Failure -> authorization
        is AccountAuthControlPlaneResult.Success -> mapJunoResult {
            // Same order as the upsert: create first, then read the workspace so it reflects the
            // new handoff.
            HostRuntime.junoRelationshipExecutiveService.createHandoff(tenantId, request, actorId = authorization.value.accountId)
            HostRuntime.junoRelationshipExecutiveService.workspace(tenantId, request.dataMode, authorization.value.accountId, authorization.value.correlationId)
        }
    }
}
