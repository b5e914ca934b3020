/*
 * Serializable mental thinking configuration: root directory, mode, and allowed subdirectories
 * defaulting to empty.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ConfigureMentalThinkingRequest(
    val rootDir: String,
    val mode: MentalThinkingModeDto,
    val allowedSubdirs: List<String> = emptyList(),
)
