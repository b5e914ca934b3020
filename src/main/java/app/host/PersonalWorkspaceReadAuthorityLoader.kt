/*
 * Grants read authority over the local workspace only when the signed-in personal account provably
 * owns it. Otherwise it throws InstructionExecutionDenied. The session generation is captured
 * before the status and the lookups, then rechecked in the final condition, so a session change
 * during those awaits denies the grant. On success the authority carries the account, its personal
 * workspace as tenant, the local workspace, the token expiry and that generation.
 */
package app.host

import app.host.account.AccountAuthStatus
import app.host.orchestration.InstructionExecutionDenied
import app.host.security.PersonalWorkspaceReadAuthority
import kotlinx.datetime.Instant

internal class PersonalWorkspaceReadAuthorityLoader : suspend () -> PersonalWorkspaceReadAuthority {
    override suspend fun invoke(): PersonalWorkspaceReadAuthority {
        val generation = HostRuntime.accountAuthCoordinator.currentApplicationSessionGeneration()
        val status = HostRuntime.accountAuthCoordinator.applicationStatus()
        // Signed out gives 401. Any other status that is not signed in gives 503.
        val signedIn = status as? AccountAuthStatus.SignedIn
            ?: throw InstructionExecutionDenied(
                "ACCOUNT_UNAVAILABLE",
                if (status is AccountAuthStatus.SignedOut) 401 else 503,
                "A verified signed-in Personal Workspace is required",
            )
        val localWorkspaceId = HostRuntime.conversationRepository.workspaceId()
        // singleOrNull gives null when no tenant is marked default and when more than one is.
        // Either case ends in the 403 below.
        val defaultTenant = HostRuntime.moduleRepository.listTenants().singleOrNull { it.isDefault }
        val mapping = defaultTenant?.let { HostRuntime.adoptionService.mappingFor(it.id) }
        // The local workspace must belong to the default tenant's key, and the mapping must name
        // the same account and personal workspace as the sign-in.
        if (HostRuntime.accountAuthCoordinator.isApplicationSessionCurrent(generation) &&
            signedIn.adoptionWarning == null &&
            defaultTenant != null &&
            mapping != null &&
            HostRuntime.moduleRepository.workspaceOwnedByAnyTenantKey(localWorkspaceId, listOf(defaultTenant.key)) &&
            mapping.accountId == signedIn.accountId &&
            mapping.cloudTenantId == signedIn.personalWorkspaceId
        ) {
            return PersonalWorkspaceReadAuthority(
                accountId = signedIn.accountId,
                tenantId = signedIn.personalWorkspaceId,
                workspaceId = localWorkspaceId,
                expiresAt = Instant.fromEpochMilliseconds(signedIn.tokenExpiresAtMillis),
                sessionGeneration = generation,
            )
        }
        throw InstructionExecutionDenied(
            "WORKSPACE_OWNERSHIP_REQUIRED",
            403,
            "The current account does not own this adopted Local Workspace",
        )
    }
}
