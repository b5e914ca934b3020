package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A short-lived binding the control plane returns for one customer device session. */
@Serializable
data class RemoteCustomerAuthorityDto(
    val version: Int,
    val accountId: String,
    val sessionFamilyId: String,
    val deviceId: String,
    val installationId: String,
    val tenantId: String,
    val validatedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
)
