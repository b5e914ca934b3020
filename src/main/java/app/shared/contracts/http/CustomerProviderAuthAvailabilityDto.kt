/*
 * Provider auth state for a customer: the auth type, three readiness flags and a reason, all
 * required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CustomerProviderAuthAvailabilityDto(
    val authType: AuthTypeDto,
    val customerMayManageConnection: Boolean,
    val providerAdapterAvailable: Boolean,
    val authorizationConfigured: Boolean,
    val reason: String,
)
