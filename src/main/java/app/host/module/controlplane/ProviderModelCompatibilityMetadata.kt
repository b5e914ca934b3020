/*
 * Immutable per-model record with separate enabled and available flags, carried in
 * ProviderCompatibilityReference.models.
 */
package app.host.module.controlplane

data class ProviderModelCompatibilityMetadata(
    val modelId: String,
    val displayName: String,
    val enabled: Boolean,
    val available: Boolean,
    val healthStatus: String,
    val revision: Long,
)
