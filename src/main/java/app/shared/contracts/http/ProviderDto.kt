/*
 * Describes one configured model provider: its type, execution location, privacy class, enabled
 * flag and health, plus optional endpoint, deployment and credential details.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * When absent from JSON, revision decodes as 0 and credentialAvailable as false.
 */
@Serializable
data class ProviderDto(
    val id: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String? = null,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean,
    val healthStatus: HealthStatus,
    val healthMessage: String? = null,
    val deploymentName: String? = null,
    val credentialRef: String? = null,
    val credentialAvailable: Boolean = false,
    val revision: Long = 0,
)
