/*
 * Asks the account coordinator to evaluate one capability for the personal account. The control
 * plane result, success or failure, is returned unchanged through a suspending function.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.shared.contracts.http.PersonalCapabilityResponse
import app.shared.domain.ColterCapability

private class PersonalCapabilityRef(private val coordinator: AccountAuthCoordinator) : suspend (ColterCapability) -> AccountAuthControlPlaneResult<PersonalCapabilityResponse> {
    override suspend fun invoke(capability: ColterCapability): AccountAuthControlPlaneResult<PersonalCapabilityResponse> =
        coordinator.evaluatePersonalCapability(capability)
}
