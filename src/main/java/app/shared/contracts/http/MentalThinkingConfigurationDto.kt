/*
 * Configures the records root directory and access mode. Allowed subdirectories and
 * auto-publication rules decode as empty lists when absent, and the indexing and search flags
 * decode as true.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class MentalThinkingConfigurationDto(
    val rootDir: String,
    val mode: MentalThinkingModeDto,
    val allowedSubdirs: List<String> = emptyList(),
    val autoPublicationRules: List<String> = emptyList(),
    val indexingEnabled: Boolean = true,
    val searchEnabled: Boolean = true,
    val createdAt: Instant,
    val updatedAt: Instant,
)
