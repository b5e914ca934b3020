/*
 * One configured model from a provider: provider id, type and label, model id and display name,
 * execution location, privacy classification, enabled and available flags, health status and a
 * revision number.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ModelDefinitionDto(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerLabel: String,
    val modelId: String,
    val displayName: String,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean,
    val available: Boolean,
    val healthStatus: HealthStatus,
    val revision: Long,
)
