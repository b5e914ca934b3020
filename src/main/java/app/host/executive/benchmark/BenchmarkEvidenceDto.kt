package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * One evidence item of a benchmark scenario, as the corpus states it; classification and state
 * are recommendation enum names, and value is a decimal string carried with its unit.
 */
@Serializable
data class BenchmarkEvidenceDto(
    val id: String,
    val classification: String,
    val state: String,
    val statement: String,
    val subject: String,
    val sourceType: String,
    val ageDays: Int,
    val value: String? = null,
    val unit: String? = null,
    val currency: String? = null,
    val contradictsEvidenceIds: List<String> = emptyList(),
)
