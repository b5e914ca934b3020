/*
 * Holds a host's memory compatibility result for local AI: physical memory in bytes and whole
 * gigabytes, thresholds, tier and verdict.
 */
package app.host.seed

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of input when decoding.
 */
@Serializable
data class LocalAiMemoryCompatibilityDto(
    val architecture: String,
    val appleSilicon: Boolean,
    val totalPhysicalBytes: Long,
    val totalPhysicalGb: Int,
    val minimumSupportedGb: Int = 8,
    val recommendedGb: Int = 16,
    val memoryTier: String,
    val compatible: Boolean,
    val advisory: String? = null,
)
