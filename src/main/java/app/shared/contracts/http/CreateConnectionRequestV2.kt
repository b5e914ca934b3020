package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Creates an API-key connection; the key itself goes to the secret store, never to a row. */
@Serializable
data class CreateConnectionRequestV2(
    val idempotencyKey: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val displayName: String,
    val apiKey: String,
    val environment: ProviderEnvironmentDto = ProviderEnvironmentDto.PRODUCTION,
    val executionMode: ConnectionExecutionModeDto = ConnectionExecutionModeDto.LOCAL_MANAGED,
)
