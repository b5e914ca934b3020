package app.host.persistence

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import kotlinx.datetime.Instant

/** One model_definition row as written by [ProviderRepository.upsertModel]. */
data class ModelUpsert(
    val id: String,
    val providerId: String,
    val providerType: ProviderType,
    val providerDisplayName: String,
    val deploymentName: String,
    val displayName: String,
    val executionLocation: ExecutionLocation,
    val privacyClassification: PrivacyClassification,
    val enabledByAdmin: Boolean,
    val chatCapable: Boolean,
    val embeddingCapable: Boolean,
    val streamingSupported: Boolean,
    val toolCallingSupported: Boolean,
    val structuredOutputSupported: Boolean,
    val defaultContextWindow: Int,
    val estimatedLatencyMs: Long?,
    val costMetadata: String?,
    val codingSuitable: Boolean,
    val available: Boolean,
    val healthStatus: HealthStatus,
    val healthCheckedAtIso: Instant,
    val unavailableReason: String?,
)
