package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Compact benchmark-input DTO.
 */
@Serializable
internal data class BenchmarkCalculationInputDto(
    val name: String,
    val evidenceId: String,
)
