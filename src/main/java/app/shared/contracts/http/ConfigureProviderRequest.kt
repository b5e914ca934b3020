package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A blank [secret] counts as no credential; cloud providers are never stored LOCAL_ONLY. */
@Serializable
data class ConfigureProviderRequest(
    val idempotencyKey: String,
    val type: ProviderType,
    val label: String,
    val endpoint: String? = null,
    val deploymentName: String? = null,
    val secret: String? = null,
    val privacyClassification: PrivacyClassification,
    val enabled: Boolean = true,
)
