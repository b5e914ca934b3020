package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Compact benchmark-input DTO.
 */
@Serializable
data class BenchmarkCalculationInputDto(
    val name: String,
    val evidenceId: String,
)
