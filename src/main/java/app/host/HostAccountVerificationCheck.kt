/*
 * Checks that the signed-in host account can be used. It returns the account id only when the
 * profile status is ACTIVE and the email is verified.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.conversation.ServiceResult

private class HostAccountVerificationCheck : suspend () -> ServiceResult<String> {
    override suspend fun invoke(): ServiceResult<String> =
        when (val profile = HostRuntime.accountAuthCoordinator.profile()) {
            is AccountAuthControlPlaneResult.Success -> if (profile.value.status == "ACTIVE" && profile.value.emailVerified) {
                ServiceResult.Ok(profile.value.accountId)
            } else {
                ServiceResult.Failure("PERMISSION_DENIED", "The Host account is not active and verified")
            }
            is AccountAuthControlPlaneResult.Failure -> ServiceResult.Failure(
                if (profile.status == 401 || profile.status == 403) "PERMISSION_DENIED" else "CONTROL_PLANE_UNAVAILABLE",
                "The signed-in Host account could not be verified",
            )
        }
}
