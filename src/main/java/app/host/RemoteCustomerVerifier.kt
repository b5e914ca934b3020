/*
 * Verifies a remote customer's credentials for a device through the host runtime's remote
 * conversation authority client. Its service result is returned unchanged through a suspending
 * two-argument function.
 */
package app.host

import app.shared.contracts.http.RemoteCustomerAuthorityDto
import app.shared.contracts.http.RemoteCustomerCredentials
import app.host.conversation.ServiceResult

internal class RemoteCustomerVerifier : suspend (String, RemoteCustomerCredentials) -> ServiceResult<RemoteCustomerAuthorityDto> {
    override suspend fun invoke(
        deviceId: String,
        credentials: RemoteCustomerCredentials,
    ): ServiceResult<RemoteCustomerAuthorityDto> =
        HostRuntime.remoteConversationAuthorityClient.verify(deviceId, credentials)
}
